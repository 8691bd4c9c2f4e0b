/*
 * Keeps process-wide endpoint state in static fields and builds the SDK's network work on top of
 * it. The static setters (setEnvironment, applyServerConfig, useSelfHosted, setProxyGateway,
 * setToken) rewrite the shared URLs, proxy and token, and the instance getters and request methods
 * read them later, so anything read before a setter runs sees the production defaults. The post,
 * put and get methods wrap the caller's callback in an HttpRequestTask carrying the current proxy
 * and token and hand it to BackgroundExecutor. The upload methods write a file and send it through
 * MultipartUploader on a new thread, while integrateSdk runs on the calling thread and returns
 * success as a boolean.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Holds the backend endpoint URLs and performs the SDK's HTTP requests and file uploads.
public class ServerConfig
{
    /**
     * Label changed by setEnvironment or useSelfHosted and returned by getEnvironment; it starts
     * as the production label.
     */
    private static String environment = "PRODUCTION";
    private static String statsUrl = "https://stats.tourkit.example/api/";
    private static String rtApiUrl = "https://rtapi.tourkit.example/api/";
    private static String appUrl = "https://dtapi.tourkit.example/api/";
    private static String assetsUrl = "https://assets.tourkit.example/sdk/";
    private static String sdkAssetsUrl = "https://assets.tourkit.example/sdk/";
    /**
     * Null until useSelfHosted runs; once set it makes isSelfHosted true and overrides rtApiUrl in
     * getApiUrl.
     */
    private static String selfHostedApiUrl;
    /**
     * Handed to each HttpRequestTask built below; it stays null unless setProxyGateway is called.
     */
    private static String proxyUrl;
    /**
     * Shared token used by the HttpRequestTask-based methods; integrateSdk, sendLogs and
     * uploadScreenshot take their own token parameter, which shadows this field.
     */
    private static String token;

    public String getStatsUrl() {
        return statsUrl;
    }

    public String getRtApiUrl() {
        return rtApiUrl;
    }

    public String getApiUrl()
    {
        // The self-hosted URL wins, so an api_server value from applyServerConfig has no effect
        // here once useSelfHosted has run.
        return (selfHostedApiUrl != null) ? selfHostedApiUrl : rtApiUrl;
    }

    public boolean isSelfHosted()
    {
        return selfHostedApiUrl != null;
    }

    public String getAppUrl() {
        return appUrl;
    }


    public static void setEnvironment(String envConfig)
    {
        environment = envConfig;
        Log.d("TOURKITSDK", "*** WORKING WITH " + envConfig + " !! ***");

        // Only QA and STAGING rewrite URLs; any other value, PRODUCTION included, changes only the
        // label and keeps whatever URLs are currently set. A null argument is stored and logged,
        // then throws NullPointerException at this switch.
        switch(envConfig)
        {
            case "QA":
            case "STAGING":
                // The lowercased name replaces ENV, so "QA" gives a host prefixed with "qa-"; both
                // asset URLs receive the same value.
                statsUrl = "https://ENV-stats.tourkit.example/api/".replace("ENV", envConfig.toLowerCase());
                rtApiUrl = "https://ENV-rtapi.tourkit.example/api/".replace("ENV", envConfig.toLowerCase());
                appUrl = "https://ENV-dtapi.tourkit.example/api/".replace("ENV", envConfig.toLowerCase());
                assetsUrl = "https://ENV-assets.tourkit.example/sdk/".replace("ENV", envConfig.toLowerCase());
                sdkAssetsUrl = "https://ENV-assets.tourkit.example/sdk/".replace("ENV", envConfig.toLowerCase());
                break;
            default:
                break;
        }
    }

    public static void applyServerConfig(JSONObject integrationConfig)
    {
        String stats = integrationConfig.optString("stats_server");
        if (!TextUtils.isEmpty(stats)) {
            ServerConfig.statsUrl = "https://" + stats + "/api/";
        }

        String api = integrationConfig.optString("api_server");
        if (!TextUtils.isEmpty(api)) {
            ServerConfig.rtApiUrl = "https://" + api + "/api/";
        }

        String app = integrationConfig.optString("app_server");
        if (!TextUtils.isEmpty(app)) {
            ServerConfig.appUrl = "https://" + app + "/api/";
        }

        // A single assets host sets both asset URLs, with the "/sdk/" path instead of "/api/".
        String assets = integrationConfig.optString("assets");
        if (!TextUtils.isEmpty(assets)) {
            ServerConfig.assetsUrl = "https://" + assets + "/sdk/";
            ServerConfig.sdkAssetsUrl = "https://" + assets + "/sdk/";
        }
    }

    public static void useSelfHosted(String hostUrl)
    {
        environment = "SELF-HOSTED";
        if (!hostUrl.endsWith("/"))
            hostUrl = hostUrl + "/";

        selfHostedApiUrl = hostUrl + "api/";
        assetsUrl = hostUrl + "sdk/";

        Logger.debug("Started with " + environment + " url: " + selfHostedApiUrl + " and Assets url: " + assetsUrl);
    }

    public static String getAssetsUrl() {
        return assetsUrl;
    }

    public static void setProxyGateway(String pUrl) {
        proxyUrl = pUrl;
        Logger.debug("Started with PROXY-GATEWAY url: " + proxyUrl);
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public static String getSdkAssetsUrl() {
        return sdkAssetsUrl;
    }

    public static void setToken(String aToken) {
        token = aToken;
    }

    public static String getEnvironment() {
        return environment;
    }

    /**
     * Appends the app's font names to apiUrl, renders the launcher icon, writes it as a JPEG temp
     * file and uploads it as a multipart request. Returns false at once when ABBI.getApp() is
     * null. The "&fonts=" suffix expects apiUrl to already carry a query string; if building it
     * fails, the error is logged and the upload goes ahead with the unmodified URL.
     */
    public boolean integrateSdk(String apiUrl, String appKey, String token)
    {
        Application app = ABBI.getApp();
        if (app == null)
            return false;

        try {
            JSONObject fonts = new JSONObject();

            FontCache fm = FontCache.getInstance();

            fonts.put("app", fm.getFontNames(app));
            // NO_WRAP keeps the Base64 text on one line so no newline lands in the URL.
            apiUrl += "&fonts=" + Base64.encodeToString(fonts.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("Err doIntegrateSDK :" + e.getLocalizedMessage());
        }

        Bitmap appIcon = ViewUtils2.drawableToBitmap(app.getPackageManager().getApplicationIcon(
                app.getApplicationInfo()));


        boolean success = false;
        FileOutputStream out = null;
        OutputStream out2 = null;
        try {
            Logger.debug("=== TOURKIT App Integrating START");
            Logger.debug("=== TOURKIT UPLOAD ICON " + apiUrl);

            // With a null suffix createTempFile ends the name in ".tmp" after random digits, so
            // the file is not literally "icon.jpg"; the upload names it separately below.
            File imgFile = File.createTempFile("icon.jpg", null,
                    app.getApplicationContext().getCacheDir());
            out = new FileOutputStream(imgFile);
            out2 = new BufferedOutputStream(out);

            // When no icon bitmap is produced, the empty file is still flushed and uploaded.
            if (appIcon != null) {
                appIcon.compress(Bitmap.CompressFormat.JPEG, 50, out2);
            }
            // Flushing pushes the buffered JPEG bytes into the file before MultipartUploader reads
            // it.
            out2.flush();

            MultipartUploader mu = new MultipartUploader(apiUrl, "UTF-8", appKey, token);
            mu.addFile("userfile", imgFile, "screenshot.png");
            mu.finish();

            success = true;

            Logger.debug("=== TOURKIT App Integrating Done");
        } catch (Exception e) {
            Logger.error("Failed to integrate: " + e.getLocalizedMessage());

            // A failure whose message is the code 400 still counts as integrated
            int code = -200;
            try {
                // parseInt throws on a null or non-numeric message, leaving the -200 default,
                // which is not 400; so a message of "400" yields true and one of "timeout" yields
                // false.
                code = Integer.parseInt(e.getMessage());
            } catch (Exception ignored) {}

            if (code == 400) {
                success = true;
            } else {
                success = false;
            }
        } finally {
            // Close failures are only logged and never change the returned success value.
            try {
                if (out != null) {
                    out.close();
                }
                if (out2 != null) {
                    out2.close();
                }
            } catch (IOException e) {
                Logger.error("Failed to close OutPutStream or FileOutputStream: " + e.getLocalizedMessage());
            }
        }
        return success;
    }

    /**
     * Sends no body and no auth header.
     */
    public void postToUrl(String url, final FetchCallback callback) {
        postWithOptions(null, url, false, callback);
    }

    public void post2(Object content, String url, final FetchCallback callback) {
        postWithOptions(content, url, false, callback);
    }

    /**
     * Builds the request on the calling thread and runs it through BackgroundExecutor. A malformed
     * URL throws here, is logged, and the callback is never called, so callers waiting on it get
     * no answer.
     */
    public void postWithOptions(Object body, String url, boolean auth_header, final FetchCallback callback) {
        try {
            URL url2 = new URL(url);
            HttpRequestTask da = new HttpRequestTask(url2, proxyUrl, body, HttpRequestTask.HttpMethod.POST, auth_header, token,
                    new FetchCallback() {
                        @Override
                        public void onError(JSONObject error, Error wtf) {
                            callback.onError(error, wtf);
                        }
                        @Override
                        public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                            callback.onResponse(response, headers);
                        }
                    });
            BackgroundExecutor.executeAsyncTask(da);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as postWithOptions with PUT and the header flag fixed to false; errors here are
     * logged at debug level rather than as errors.
     */
    public void put(JSONObject body, String url, final FetchCallback callback) {
        try {
            URL url2 = new URL(url);
            HttpRequestTask da = new HttpRequestTask(url2, proxyUrl, body, HttpRequestTask.HttpMethod.PUT, false, token,
                    new FetchCallback() {
                        @Override
                        public void onError(JSONObject error, Error wtf) {
                            callback.onError(error, wtf);
                        }
                        @Override
                        public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                            callback.onResponse(response, headers);
                        }
                    });
            BackgroundExecutor.executeAsyncTask(da);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.debug("==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    /**
     * customHeader travels in the same HttpRequestTask slot that postWithOptions fills with
     * auth_header.
     */
    public void get(JSONObject body, String url, boolean customHeader, final FetchCallback callback) {
        try {
            URL url2 = new URL(url);
            HttpRequestTask da = new HttpRequestTask(url2, proxyUrl, body, HttpRequestTask.HttpMethod.GET, customHeader, token,
                    new FetchCallback() {
                        @Override
                        public void onError(JSONObject error, Error wtf) {
                            callback.onError(error, wtf);
                        }
                        @Override
                        public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                            callback.onResponse(response, headers);
                        }
                    });
            BackgroundExecutor.executeAsyncTask(da);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("==ERR Failed do get http" + e.getLocalizedMessage());
        }
    }

    /**
     * Uploads on a new thread and returns at once. The log file is deleted in the finally block
     * whether or not the upload succeeded, so the caller must not reuse it.
     */
    public void sendLogs(final String url, final File logs, final String appKey, final String token)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    Logger.debug("=== TOURKIT SEND LOGS " + url);

                    MultipartUploader mu = new MultipartUploader(url, "UTF-8", appKey, token);
                    mu.addFile("userfile", logs, "logs.txt");
                    mu.finish();

                    // The toast is posted to the main looper because the upload runs on a
                    // background thread without one.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable(){
                        @Override
                        public void run(){
                            Toast.makeText(AbbiSdkManager.resolveApplication(), "Logs file was sent successfully", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    Logger.error("Failed to upload log file: " + e.getLocalizedMessage());
                } finally {
                    logs.delete();
                }
            }
        }).start();
    }

    /**
     * A null bitmap returns before any thread starts; if ABBI.getApp() is null inside the thread,
     * nothing is written or sent and nothing is logged.
     */
    public void uploadScreenshot(final String url, final Bitmap screenShot, final String name,
                                 final String appKey, final String token)
    {
        if (screenShot == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                FileOutputStream out = null;
                OutputStream out2 = null;
                try {
                    Application app = ABBI.getApp();
                    if (app != null) {
                        File imgFile = File.createTempFile("screenshot_" + name + ".jpg", null,
                                app.getApplicationContext().getCacheDir());
                        out = new FileOutputStream(imgFile);
                        out2 = new BufferedOutputStream(out);

                        // Quality 40 is lower than the 50 used for the app icon in integrateSdk.
                        screenShot.compress(Bitmap.CompressFormat.JPEG, 40, out2);
                        out2.flush();

                        // appendDeviceIds starts a query with "?", so the url passed in must not
                        // already have one.
                        String finalUrl = appendDeviceIds(url);

                        MultipartUploader mu = new MultipartUploader(finalUrl, "UTF-8", appKey, token);
                        mu.addFile("userfile", imgFile, name + ".jpg");
                        mu.finish();

                        Logger.info("Screenshot sent!");
                    }
                } catch (Exception e) {
                    Logger.error("Failed to upload image! " + e.getMessage());
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (out2 != null) {
                            out2.close();
                        }
                    } catch (IOException ohhh) {
                        Logger.error("Failed to close OutPutStream or FileOutputStream!");
                    }
                }
            }
        }).start();
    }

    /**
     * Concatenates values as SessionManager returns them: "u" becomes "u?did=" plus the model plus
     * "&osid=" plus the OS version. Any exception while reading them returns the url unchanged.
     */
    String appendDeviceIds(String url)
    {
        try {
            return url + "?did=" + SessionManager.getInstance().getDeviceModel() +
                    "&osid=" + SessionManager.getInstance().getOsVersion();
        } catch (Exception e) {
            Logger.error("failed to add data " + e.getMessage());
            return url;
        }
    }

}
