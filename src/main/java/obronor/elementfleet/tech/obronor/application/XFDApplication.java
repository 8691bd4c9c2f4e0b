/*
 * Application subclass that sets up process-wide services at start: crash reporting, multidex,
 * analytics, a forced light theme, a one-time file cleanup, Places and the guidance SDK. It
 * exposes a static instance and an AppState to other code, plus a lazily created Volley
 * RequestQueue that cancelPendingRequests can clear by tag. On each memory-trim call, and in
 * onTerminate, it sends the same app-version-update POST as AppUpdateChecker but only logs a
 * successful response. onTerminate also blanks the stored session token.
 */
package obronor.elementfleet.tech.obronor.application;

import abbi.io.abbisdk.AbbiSdkManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.elementfleet.obronor.R;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import io.fabric.sdk.android.Fabric;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class XFDApplication extends MultiDexApplication {

    private static final String TAG = "XFDApplication";
    private static XFDApplication instance;

    /**
     * Returns the instance stored in onCreate, which is null until the application has been
     * created.
     */
    public static synchronized XFDApplication getInstance() {
        return instance;
    }

    private AppState appState;

    private FirebaseAnalytics firebaseAnalytics;
    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        MultiDex.install(this);
        instance = this;

        this.appState = new AppState();

        // Caches the package name in a field declared further down this class.
        packageName = getApplicationContext().getPackageName();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Forces the day theme whatever the system night-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        this.preferences = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", MODE_PRIVATE);

        try {
            // This separate preferences file acts as a run-once marker: the four files are deleted
            // only while "fixed" is absent, and the flag is then stored so later launches skip the
            // block.
            SharedPreferences workarounds = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
            if (!workarounds.contains("fixed")) {
                File cache = new File(getFilesDir(), "ZoomTables.data");
                File src = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File dst = new File(getFilesDir(),
                        "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
                File last = new File(getFilesDir(),
                        "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());

                // delete() returns false for a missing file and the results are ignored, so files
                // that are already absent cause no problem.
                cache.delete();
                src.delete();
                dst.delete();
                last.delete();

                workarounds.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
        }

        // Places is initialized only if this process has not initialized it already.
        if (!(Places.isInitialized())) {
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_api_key_prod_places));
        }

        // The guidance SDK starts with the app, known to its servers by the app's key and secret.
        AbbiSdkManager.startWithApplication(getString(R.string.abbi_app_key), getString(R.string.abbi_app_secret), this);
    }

    @Override
    public void onTrimMemory(int level) {
        // Every call, whatever the level, sends a fresh update request.
        super.onTrimMemory(level);
        Log.e("onStartCommand: ", "APP in Backgound");
        checkAppUpdate();
    }


    /**
     * Returns true as soon as any network reports CONNECTED, and false if the service or its
     * network list is null or if none are connected.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            final Network[] networks = connMgr.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo nwInfo = connMgr.getNetworkInfo(network);
                    if (nwInfo != null && nwInfo.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        }
        return false;
    }


    private RequestQueue requestQueue;
    String packageName;

    public AppState getAppState() {
        return appState;
    }

    /**
     * Created on first use with the application context, so the queue is not tied to any activity.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Does nothing if no request has ever created the queue.
     */
    public void cancelPendingRequests(String tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }


    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, not on production devices.
        super.onTerminate();
        checkAppUpdate();
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            if (android.os.Build.VERSION.SDK_INT >= 27) {
                String encryptedSettedToken = AesIvCipher.encryptString("", "stToken");
                // Blanks the token entry to an empty string, whereas OnClearFromRecentService
                // writes an encrypted "Expired" there.
                editor.putString(encryptedSettedToken, "");
            } else {
                String encryptedSettedToken = AesKeyCipher.encryptString("AES", "stToken");
                editor.putString(encryptedSettedToken, "");
            }

            editor.apply(); // commit changes
        }catch (Exception e){
            Log.d("DecryptionEx:",e.toString());
        }
    }


    /**
     * Builds the same body as AppUpdateChecker: the deviceId falls back to the literal "deviceId",
     * and loginNm is left out if decryption throws.
     */
    private JSONObject buildRequestBody() {
        JSONObject json = new JSONObject();

        try {
            json.put("deviceId", preferences.getString("deviceId", "deviceId"));
            json.put("appName", "ANDROID");
            json.put("appVersion", "4.8.1");
            String encryptedSettedLoginNm = "";
            String encryptedLoginNm = "";
            if (android.os.Build.VERSION.SDK_INT >= 27) {
                encryptedSettedLoginNm = AesIvCipher.encryptString("AES", "login");
                encryptedLoginNm = AesIvCipher.decryptString("AES", preferences.getString(encryptedSettedLoginNm, "login"));
                json.put("loginNm", encryptedLoginNm);
            } else {
                encryptedSettedLoginNm = AesKeyCipher.encryptString("AES", "login");
                encryptedLoginNm = AesKeyCipher.decryptString("AES", preferences.getString(encryptedSettedLoginNm, "login"));
                json.put("loginNm", encryptedLoginNm);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The request is fire-and-forget: error and bad responses do nothing, exceptions are
     * swallowed, and only a success is logged.
     */
    public void checkAppUpdate() {


        try {
            new RequestHelper("AppUpdate").requestString(
                    Request.Method.POST,
                    "https://api.mobileapp.example/v2.0/service/data/security/appVersionUpdate",
                    buildRequestBody(),
                    buildHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {

                            Log.e("onSuccess: App Update3", response);

                        }

                        @Override
                        public void onErrorResponse(String error) {


                        }

                        @Override
                        public void onBadResponse() {



                        }
                    }
            );
        } catch (Exception ex) {
        }
    }

    /**
     * These are the same headers that AppUpdateChecker sends.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

}
