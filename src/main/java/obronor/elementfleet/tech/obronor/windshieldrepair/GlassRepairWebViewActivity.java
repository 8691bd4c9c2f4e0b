/*
 * Opens a screen holding a WebView and submits driver and vehicle details to a web form by an HTTP
 * POST. onCreate sets up the WebView with JavaScript enabled, then loadIntentExtras copies
 * fourteen string extras from the launching Intent into fields, and submitForm form-encodes those
 * fields and posts them. loadIntentExtras must run before submitForm, because the body is built
 * from the fields it fills. submitForm replaces the plain WebViewClient set in onCreate with one
 * that reacts to HTTP errors.
 */
package obronor.elementfleet.tech.obronor.windshieldrepair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elementfleet.obronor.R;

import java.io.IOException;
import java.net.URLEncoder;

import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;

public class GlassRepairWebViewActivity extends Activity {
    /**
     * Charset name passed to every URLEncoder.encode call. An unknown name raises
     * UnsupportedEncodingException, a subclass of IOException, so it lands in the catch in
     * submitForm.
     */
    private String encoding = "UTF-8";
    private WebView webView;
    private String signature;
    private String token;
    private String timestamp;
    private String serviceCardNumber;
    private String driverFirstName;
    private String driverLastName;
    private String clientNumber;
    private String unitNumber;
    private String crNumber;
    private String vin;
    private String vehicleYear;
    private String vehicleMake;
    private String vehicleModel;
    private String driverPhoneNumber;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action-bar window feature is requested before setContentView because window features
        // must be requested before any content is added.
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_glass_repair_web_view);
        webView = (WebView) findViewById(R.id.webview);
        // This client only applies until submitForm swaps in its own.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.setEnabled(true);
        loadIntentExtras();
        submitForm();
    }

    /**
     * Each value is read by key with getString, and a missing key gives null. A null value later
     * makes URLEncoder.encode throw NullPointerException in submitForm, which that method's
     * IOException catch does not handle.
     */
    private void loadIntentExtras() {
        signature = getIntent().getExtras().getString("Signature");
        token = getIntent().getExtras().getString("Token");
        timestamp = getIntent().getExtras().getString("Timestamp");
        serviceCardNumber = getIntent().getExtras().getString("ServiceCardNumber");
        driverFirstName = getIntent().getExtras().getString("DriverFirstName");
        driverLastName = getIntent().getExtras().getString("DriverLastName");
        clientNumber = getIntent().getExtras().getString("ClientNumber");
        unitNumber = getIntent().getExtras().getString("UnitNumber");
        crNumber = getIntent().getExtras().getString("CrNumber");
        vin = getIntent().getExtras().getString("VIN");
        vehicleYear = getIntent().getExtras().getString("VehicleYear");
        vehicleMake = getIntent().getExtras().getString("VehicleMake");
        vehicleModel = getIntent().getExtras().getString("VehicleModel");
        driverPhoneNumber = getIntent().getExtras().getString("DriverPhoneNumber");
    }

    /**
     * Shows a progress dialog, installs the error-aware client, builds an
     * application/x-www-form-urlencoded body and posts it.
     */
    private void submitForm() {
        ProgressDialogHelper.getInstance().show(GlassRepairWebViewActivity.this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Puts a form Content-Type entry into the request's header map, then defers to the
                // default handling, which returns null so the WebView loads the request itself.
                request.getRequestHeaders().put("Content-Type", "application/x-www-form-urlencoded");
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only status 500 shows a dialog. Other HTTP errors get just the default handling.
                if (errorResponse.getStatusCode() == 500) {
                    DialogHelper.showSimpleDialog(GlassRepairWebViewActivity.this, getResources().getString(R.string.app_name),
                            getResources().getString(R.string.error_in_webview), new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // The dialog button does nothing beyond writing this debug log
                                   // line.
                                   Log.d("Safelight", "in safelite webiew load");
                               }
                           });
                }
            }
        });

        try {
            // Each value is percent-encoded as UTF-8, and the results are joined as key=value
            // pairs separated by &. For example, a first name of Ann Lee becomes
            // DriverFirstName=Ann+Lee, since URLEncoder turns spaces into plus signs.
            String data = "Signature=" + URLEncoder.encode(signature, encoding) +
                          "&Token=" + URLEncoder.encode(token, encoding) +
                          "&Timestamp=" + URLEncoder.encode(timestamp, encoding) +
                          "&ServiceCardNumber=" + URLEncoder.encode(serviceCardNumber, encoding) +
                          "&DriverFirstName=" + URLEncoder.encode(driverFirstName, encoding) +
                          "&DriverLastName=" + URLEncoder.encode(driverLastName, encoding) +
                          "&ClientNumber=" + URLEncoder.encode(clientNumber, encoding) +
                          "&UnitNumber=" + URLEncoder.encode(unitNumber, encoding) +
                          "&CrNumber=" + URLEncoder.encode(crNumber, encoding) +
                          "&VIN=" + URLEncoder.encode(vin, encoding) +
                          "&VehicleYear=" + URLEncoder.encode(vehicleYear, encoding) +
                          "&VehicleMake=" + URLEncoder.encode(vehicleMake, encoding) +
                          "&VehicleModel=" + URLEncoder.encode(vehicleModel, encoding) +
                          "&DriverPhoneNumber=" + URLEncoder.encode(driverPhoneNumber, encoding);

            // getBytes uses the platform default charset, which is UTF-8 on Android, and after
            // encoding the body is plain ASCII anyway.
            webView.postUrl("https://submit.glassclaim.com/SelfService/Default.aspx?ClientTag=YOUR_CLIENT_TAG", data.getBytes());
            // postUrl only starts the load, so the dialog closes as soon as the request is issued,
            // not when the page finishes.
            ProgressDialogHelper.getInstance().dismiss();
        } catch (IOException io) {
            // Only the exception text is logged. The dismiss above is skipped, so the progress
            // dialog stays shown and nothing is posted.
            Log.d("Glass Rep--", "" + io.toString());
        }
    }
}
