/*
 * Decides which remote configs need downloading. For each key in data, it compares the version
 * stored under that key in the "WalkMeSDK_Manager" preferences with the incoming version. The
 * config is loaded into that key's own "WalkMeSDK_" + key preferences when the version differs, is
 * absent, or no cached content exists there. getCachedContent reads that stored content back.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ResourceLoader {

  public static String getCachedContent(Context context, String prefix) {
    String prefName = "WalkMeSDK_" + prefix;
    SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    return prefs.getString("content", null);
  }

  public static void updateConfigs(Context context, JSONObject data) {
    try {
      SharedPreferences managerPrefs = context.getSharedPreferences("WalkMeSDK_Manager", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = managerPrefs.edit();
      Map<String, ?> prefsMap = managerPrefs.getAll();
      if(data != null) {
        Iterator<String> iter = data.keys();
        while (iter.hasNext()) {
          String key = iter.next();

          // A value stored under this key that is not an Integer throws here. The catch then skips
          // the remaining keys and the apply call.
          Integer version = (Integer) prefsMap.get(key);

          RemoteConfig config = new RemoteConfig(data.getJSONObject(key));
          if (version == null
              || version != config.getVersion()
              || TextUtils.isEmpty(getCachedContent(context, key))) {
            config.load(context.getSharedPreferences("WalkMeSDK_" + key, Context.MODE_PRIVATE));
            // The new version is recorded when the fetch starts, not when it succeeds. The
            // empty-content check above makes a failed fetch retry on the next update.
            editor.putInt(key, config.getVersion());
          }
        }
      }

      editor.apply();
    } catch (Exception e) {
        Logger.error(e.getMessage());
    }
  }
}
