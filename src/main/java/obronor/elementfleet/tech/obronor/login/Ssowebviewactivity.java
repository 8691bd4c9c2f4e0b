/*
 * Runs a single sign-on login inside a web view. onCreate looks up a sign-on address for the email
 * passed in the "EmailID" extra, and the reply either loads that address or shows an error dialog
 * chosen from flags in the reply. Each time a page finishes loading, its cookies are checked for
 * "_agent_cookie"; when it qualifies, its value goes to LoginActivity as the "ssologin" extra and
 * all cookies are cleared. A progress dialog is shown after the address is loaded and dismissed
 * when a page finishes, and the error dialog leads only to Ssologin.
 */
package obronor.elementfleet.tech.obronor.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class Ssowebviewactivity extends AppCompatActivity {

    private WebView webView;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssowebviewactivity);
        initWebView();
        // The email must be read before fetchBaseUrl, which puts it in the request query.
        email = getIntent().getStringExtra("EmailID");
        fetchBaseUrl();

        WebViewClient webViewClient = new WebViewClient() {

            // This runs for every page that finishes, so the cookie check repeats on each page
            // until one carries the agent cookie.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Cookies are read for the view's current URL, not for the url argument.
                String cookie = CookieManager.getInstance().getCookie(view.getUrl());
                ProgressDialogHelper.getInstance().dismiss();

                if (cookie != null) {
                    if (cookie.contains("_agent_cookie")) {
                        // The cookie is used when "_agent_cookie" sits in the second ";
                        // "-separated entry, or when it is the only entry.
                        String parts[] = cookie.split(";");

                        if (parts.length == 1 || parts[1].contains("_agent_cookie")) {
                            // The text after the first "_agent_cookie=" up to the next ";" is
                            // taken as the value.
                            String parts1[] = cookie.split("_agent_cookie=");
                            String part1 = parts1[0];
                            // Example: for "a=1; _agent_cookie=XYZ; b=2" the second ";" entry
                            // holds the name, the split on "_agent_cookie=" gives "a=1; " and
                            // "XYZ; b=2", and the value becomes "XYZ".
                            String agentcookievalue = parts1[1].split(";")[0];

                            Intent i = new Intent(Ssowebviewactivity.this, LoginActivity.class);
                            i.putExtra("ssologin", agentcookievalue);
                            // CLEAR_TOP closes any activities above an existing LoginActivity in
                            // the task instead of stacking a new one.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            // Older platform versions need CookieSyncManager created before
                            // CookieManager is used; clearing every cookie means a later sign-on
                            // in a web view starts without this session's cookies.
                            CookieSyncManager.createInstance(Ssowebviewactivity.this);
                            CookieManager.getInstance().removeAllCookie();
                        }
                    }
                }
            }

        };

        webView.setWebViewClient(webViewClient);
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.webview_sso);
        // Passing true also removes the disk cache, so pages are fetched fresh.
        webView.clearCache(true);
    }


    public void fetchBaseUrl() {

        String baseUrlUrl = "https://api.mobile-portal.example/v2.0/service/data/security/baseUrl?emailId=" + email
                + "&appName=ANDROID";
        RequestHelper req = new RequestHelper("");
        try {
        // 0 is passed as the request method, with no body and only the two headers from
        // buildHeaders.
        req.requestJsonObject(0, baseUrlUrl, null, buildHeaders(), new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("response", response);
                if (response != null) {

                    JSONObject loginResponse = null;
                    try {
                        loginResponse = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // optString gives "" for a missing key, so an absent baseUrl counts as empty
                    // and an absent flag never equals "true".
                    String baseUrl = loginResponse.optString("baseUrl");
                    String twoclientno = loginResponse.optString("twoClientNo");
                    String emailnotfound = loginResponse.optString("emailNotFound");
                    String sso = loginResponse.optString("sSo");

                    // The branches are tried in order: a non-empty baseUrl with sSo "true" wins,
                    // then emailNotFound, then twoClientNo, then an empty baseUrl with sSo "true"
                    // or "false". Example: baseUrl "", sSo "true", both other flags "false"
                    // reaches the fourth branch. A non-empty baseUrl with sSo "false" and no flag
                    // set matches none, so nothing is shown.
                    if (!baseUrl.equalsIgnoreCase("") && sso.equalsIgnoreCase("true")) {
                        webView.getSettings().setLoadsImagesAutomatically(true);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        webView.loadUrl(baseUrl);
                        // Shown after loadUrl and dismissed in onPageFinished.
                        ProgressDialogHelper.getInstance().show(Ssowebviewactivity.this);
                    } else if (emailnotfound.equalsIgnoreCase("true")) {

                        showErrorDialog(getResources().getString(R.string.sso_email_not_found) + " 1-800-555-0100");
                        // The web view is hidden so only the dialog remains on screen.
                        webView.setVisibility(View.GONE);
                    } else if (twoclientno.equalsIgnoreCase("true")) {
                        showErrorDialog(getResources().getString(R.string.sso_two_client_no) + " 1-800-555-0100");
                        webView.setVisibility(View.GONE);
                    } else if (baseUrl.equalsIgnoreCase("") && sso.equalsIgnoreCase("true")) {
                        showErrorDialog(getResources().getString(R.string.ssoflag_true_baseurl_empty));
                        webView.setVisibility(View.GONE);
                    } else if (baseUrl.equalsIgnoreCase("") && sso.equalsIgnoreCase("false")) {
                        showErrorDialog(getResources().getString(R.string.ssoflag_false_baseurl_empty));
                        webView.setVisibility(View.GONE);
                    }


                } else {

                    // A null response gets its own message, followed by the same number the other
                    // email errors append.
                    showErrorDialog(getResources().getString(R.string.sso_null) + " 1-800-555-0100");
                    webView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onErrorResponse(String error) {

                Log.d("ServiceRequest Error::", error);

                if (error.contains("401")) {
                } else if (error.contains("AuthFailureError")) {
                }
            }

            @Override
            public void onBadResponse() {

            }
        });
        } catch (JSONException e) {
            Log.d("ServiceRequest Error::", e.toString());
        }


    }

    private HashMap<String, String> buildHeaders() {

        HashMap<String, String> headers = new HashMap<String, String>();
        try {

            headers.put("Content-Type", "application/json");

            headers.put("X-DEVICETYPE", "ANDROID");

        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return headers;
    }



    /**
     * The dialog cannot be cancelled, so its button is the only way out; it starts Ssologin and
     * then dismisses, while this activity is not finished.
     */
    public void showErrorDialog(String message) {
        final Dialog dialog = new Dialog(Ssowebviewactivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_popup_sso_email_error);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_boarder);
        TextView errorTxtView = (TextView) dialog.findViewById(R.id.txt_data);
        errorTxtView.setText(message);
        Button submitbutton = (Button) dialog.findViewById(R.id.btn_submitmsg);

        submitbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Ssowebviewactivity.this, Ssologin.class);
                startActivity(i);
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
