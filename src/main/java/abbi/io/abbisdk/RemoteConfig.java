/*
 * Holds one remote resource's URL and version, downloads its text on a background thread and
 * stores it in the SharedPreferences passed to load. load keeps only a weak reference to those
 * preferences and starts FetchTask. FetchTask reads the response body, then on the main thread
 * hands it to saveContent. saveContent writes url, version and content together, and writes
 * nothing if the preferences object has already been collected.
 */
package abbi.io.abbisdk;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RemoteConfig {

  private final String url;
  private final int version;
  private WeakReference<SharedPreferences> prefsRef;

  protected RemoteConfig(JSONObject data) {
    prefsRef = new WeakReference<>(null);
    // A missing "version" gives -532. optString gives an empty URL when "url" is absent.
    // ResourceLoader compares this version with the one it has stored.
    version = data.optInt("version", -532);
    url = data.optString("url");
  }


  public int getVersion() {
    return version;
  }

  public void load(SharedPreferences prefs) {
    // Held weakly, so a preferences object dropped before the download finishes is not kept alive;
    // saveContent then skips the write.
    this.prefsRef = new WeakReference<>(prefs);
    // THREAD_POOL_EXECUTOR lets several configs download in parallel instead of queuing on
    // AsyncTask's serial executor.
    new FetchTask(this, this.url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void saveContent(String content) {
    Logger.debug("sendPurchaseEvent Success: %s", content);
    // Content is saved even when empty, which is what a failed or non-200 fetch produces.
    if(prefsRef.get() != null) {
      SharedPreferences.Editor editor = prefsRef.get().edit();
      editor.putString("url", this.url);
      editor.putInt("version", this.version);
      editor.putString("content", content);
      editor.apply();
    }
  }

  static class FetchTask extends AsyncTask<Void, Void, String> {

    private final String url;
    private RemoteConfig config;

    FetchTask(RemoteConfig config, String url) {
      this.url = url;
      this.config = config;
    }

    /**
     * Returns an empty string for a non-200 response or any exception. readLine strips line
     * terminators, so a body of "a\nb" comes back as "ab".
     */
    protected String fetchContent(Void... voids) {
      StringBuilder content = new StringBuilder();
      HttpURLConnection uc = null;
      InputStream bis = null;
      BufferedReader reader = null;
      try {
        if (this.url != null) {
            URL httpurl = new URL(url);
            uc = (HttpURLConnection) httpurl.openConnection();
            if (uc.getResponseCode() == HttpURLConnection.HTTP_OK) {
              bis = new BufferedInputStream(uc.getInputStream());
              reader = new BufferedReader(new InputStreamReader(bis));
              String s;
              while ((s = reader.readLine()) != null) {
                content.append(s);
              }

              bis.close();
            }
        }
      } catch (Exception e) {
        Logger.error("Failed to request data. error: %s", e.getMessage());

      } finally {
        if (uc != null) {
          uc.disconnect();
        }

        try {
          if (reader != null) reader.close();
          if (bis != null) bis.close();
        } catch (Exception ignored) { }
      }

      return content.toString();
    }

    protected void handleResult(String content) {
      super.onPostExecute(content);
      // An empty result is only logged here; it is still passed on and saved.
      if (content.isEmpty() && url != null) {
        Logger.error("Url '%s' returned empty.", url);
      }

      config.saveContent(content);
    }

    @Override
    protected String doInBackground(Void[] voids) {
      return fetchContent(voids);
    }

    @Override
    protected void onPostExecute(String s) {
      handleResult(s);
    }
  }

}
