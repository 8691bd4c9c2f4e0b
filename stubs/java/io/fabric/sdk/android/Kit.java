/*
 * Stand-in for Fabric's crash-reporting framework, which is not served here: a kit that Fabric.with starts.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called once when Fabric.with registers the kit. */
    protected abstract void onStart(Context context);
}
