package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the system's configuration change (rotation, locale) on to the SDK's bus.
 */
public class ConfigurationChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // No payload is sent, so listeners must read the new configuration themselves.
        EventBus.getInstance().send("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", null);
    }
}
