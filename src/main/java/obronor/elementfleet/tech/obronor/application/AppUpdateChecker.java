/*
 * Sends the device id, platform, app version and stored login name to the app-version-update
 * endpoint as a JSON POST, then reports the outcome to an AppUpdateListener. checkForUpdate builds
 * the body with buildRequestBody and the headers with buildHeaders, then passes both to
 * RequestHelper. A success hands the raw response string to onUpdateReceived, and both error paths
 * call onUpdateFailed. The progress dialog is created non-cancelable in the constructor and is
 * touched again only when starting the request throws, where it is dismissed.
 */
package obronor.elementfleet.tech.obronor.application;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class AppUpdateChecker {

    Context context;
    SharedPreferences preferences;
    AppUpdateListener listener;
    ProgressDialog progressDialog;

    boolean cancelled = false;
    private boolean busy = false;

    public AppUpdateChecker(Context context, AppUpdateListener listener) {
        this.context = context;
        this.listener = listener;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        // XFDApplication and OnClearFromRecentService open the same preferences file, so the
        // deviceId and login entries come from the store they also use.
        preferences = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    private JSONObject buildRequestBody() {
        JSONObject json = new JSONObject();

        try {
            // If no deviceId has been saved, the literal "deviceId" is sent instead.
            json.put("deviceId", preferences.getString("deviceId", "deviceId"));
            json.put("appName", "ANDROID");
            json.put("appVersion", "4.8.1");
            String encryptedSettedLoginNm = "";
            String encryptedLoginNm = "";
            // The login name's preference key is itself stored encrypted: the plain key "login" is
            // encrypted to find the entry, and the stored value is decrypted before sending. API
            // 27 and up use AesIvCipher and older devices use AesKeyCipher, the same split used
            // elsewhere in this package.
            if (android.os.Build.VERSION.SDK_INT >= 27) {
                encryptedSettedLoginNm = AesIvCipher.encryptString("AES", "login");
                encryptedLoginNm = AesIvCipher.decryptString("AES", preferences.getString(encryptedSettedLoginNm, "login"));
                json.put("loginNm", encryptedLoginNm);
            }else{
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

    public void checkForUpdate() {

        try {
            new RequestHelper("AppUpdate").requestString(
                    Request.Method.POST,
                    "https://api.mobileapp.example/v2.0/service/data/security/appVersionUpdate",
                    buildRequestBody(),
                    buildHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {

                            listener.onUpdateReceived(response);
                            Log.e("onSuccess: App Update1", response);

                        }

                        @Override
                        public void onErrorResponse(String error) {

                                listener.onUpdateFailed();


                        }

                        @Override
                        public void onBadResponse() {

                                listener.onUpdateFailed();

                        }
                    }
            );
        } catch (Exception ex) {
            // Exceptions thrown while starting the request bypass the listener entirely, so
            // neither listener callback is called.
            progressDialog.dismiss();
        }
    }

    /**
     * Marks the body as JSON and tags the device type, matching the appName value in the body.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }
}
