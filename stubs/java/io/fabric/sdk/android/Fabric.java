/*
 * Stand-in for Fabric's crash-reporting framework, which is not served here: with() starts each kit once.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Fabric {
    private static Fabric singleton;
    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                singleton.kits.add(kit);
                kit.onStart(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
