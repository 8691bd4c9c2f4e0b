/*
 * Fetches a printable HTML rendering of one invoice from a backend service, shows it in an
 * on-screen WebView and sends it to Android's print framework on request. onCreate opens the
 * shared preferences, onCreateView binds the WebView and print button, and onViewCreated reads the
 * invoice id, sends the preview request and wires the button. A successful reply's HTML is kept in
 * bufferHtml and rendered; pressing print loads that same HTML into a fresh off-screen WebView and
 * prints it once loaded. An authorization failure opens the Touch ID login dialog, whose success
 * repeats the request.
 */
package obronor.elementfleet.tech.obronor.invoice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.elementfleet.obronor.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class InvoicePrintFragment extends android.support.v4.app.Fragment implements TouchIdListener {
    private WebView printWebView;
    // Keeps the off-screen WebView being printed until its page has loaded; printWebView stays the
    // one on screen.
    private WebView printJobWebView;
    private SharedPreferences prefs;
    private String invoiceId;
    private PrintListener listener;
    private Button printButton;
    /**
     * Set only from a successful preview reply. It is what the print button prints, so a print
     * always uses the last preview received.
     */
    private String bufferHtml;
    protected InvoiceSupplierDetails invoiceDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here, before onViewCreated, because buildRequestBody and buildHeaders read the
        // stored credentials from it.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The details object arrives under the key "invoiceReviewID". When it is absent, invoiceId
        // stays null, and org.json's put with a null value removes the key, so the request goes
        // out without an invoiceId.
        invoiceDetails = (InvoiceSupplierDetails) getArguments().getSerializable("invoiceReviewID");
        if (invoiceDetails != null)
            readInvoiceId(invoiceDetails);
        requestPrintPreview();
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadHtml(bufferHtml);

            }
        });
    }

    private void readInvoiceId(InvoiceSupplierDetails invoiceDetails) {
        invoiceId = invoiceDetails.getInvoiceId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_invoice_print_view, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        printWebView = view.findViewById(R.id.invoice_print_webview);
        printButton = view.findViewById(R.id.invoice_print_btn_print);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void loadHtml(String html) {

        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false lets this WebView follow link navigations itself instead of
                // handing them to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(BaseActivity.TAG, "page finished loading " + url);
                // createPrintDocumentAdapter works from the loaded page, so printing waits until
                // onPageFinished reports the load complete.
                printView(view);
                printJobWebView = null;

            }
        });
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
        printJobWebView = webView;
    }

    private void printView(WebView webView) {
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        // The job is named from the app name plus " Document" and uses default print attributes.
        // The returned print job's text is only logged.
        String jobName = "" + printManager.print(getString(R.string.app_name) + " Document", printAdapter, new PrintAttributes.Builder().build()).toString();
        Log.d("PrintJob", jobName);

    }

    private JSONObject buildRequestBody() {
        JSONObject data = new JSONObject();
        try {
            // Both branches follow one pattern: the preference key is the encrypted form of the
            // field name, and the stored value is decrypted before use. AesIvCipher is used from
            // API 27 (O_MR1) and AesKeyCipher below it. When the key is missing, the default text
            // itself is what gets decrypted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                String iv = "";
                String encPsnid = AesIvCipher.encryptString(iv, "psnID");
                data.put("psnId", AesIvCipher.decryptString(iv, prefs.getString(encPsnid, "psnID")));
            } else {
                String encPsnid = AesKeyCipher.encryptString("AES", "psnID");
                data.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(encPsnid, "psnID")));
            }
            data.put("invoiceId", invoiceId);
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return data;
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("X-DEVICETYPE", "ANDROID");
        try {
            // Same key and decryption pattern as buildRequestBody, except that the auth token's
            // default is an empty string rather than the field name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                String iv = "";
                String encIVLogin = AesIvCipher.encryptString(iv, "login");
                header.put("X-USER", AesIvCipher.decryptString(iv, prefs.getString(encIVLogin, "login")));

                String encIVtoken = AesIvCipher.encryptString(iv, "stToken");
                header.put("X-AUTH-ST", AesIvCipher.decryptString(iv, prefs.getString(encIVtoken, "")));
            } else {
                String encLogin = AesKeyCipher.encryptString("AES", "login");
                header.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(encLogin, "login")));
                String encAuthSt = AesKeyCipher.encryptString("AES", "stToken");
                header.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(encAuthSt, "")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return header;

    }

    private void requestPrintPreview() {
        // Each of the three callbacks dismisses this dialog before doing anything else.
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper = new RequestHelper("");
        try {

            requestHelper.requestJsonObject(1, "https://backend.example/v2.0/service/data/invoice/printPreview", this.buildRequestBody(), this.buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    showPreview(response);
                }

                @Override
                public void onErrorResponse(String errorMsg) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Only an error text containing "401" or "AuthFailureError" leads to the
                    // login; any other error just closes the dialog. A successful login calls
                    // requestPrintPreview again, so a refused retry opens the login once more.
                    if (errorMsg.contains("401") || errorMsg.contains("AuthFailureError")) {
                        authenticate();
                    }
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception e) {
            Log.d("invoice print", "" + e.toString());
        }
    }

    public void authenticate() {
        // The screen may have been left before the refusal arrived; there is then no activity to
        // show the login on.
        if (getActivity() == null)
            return;
        ProgressDialogHelper.getInstance().show(getContext());
        DialogFragment loginFragment = TouchIdLoginFragment.newInstance(this);
        loginFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        // The progress dialog is dismissed here only if the login dialog already reports itself
        // visible. Otherwise it is left to onTouchIdFailure or to the repeated request's
        // callbacks.
        if (loginFragment.isVisible())
            ProgressDialogHelper.getInstance().dismiss();
    }

    @Override
    public void onTouchIdSuccess() {
        // Rebuilds the body and headers, so credentials stored by the login are read afresh.
        requestPrintPreview();
    }

    @Override
    public void onTouchIdFailure() {
        Log.d("", "Touch id failure in invoice Print view");
        if (ProgressDialogHelper.getInstance() != null)
            ProgressDialogHelper.getInstance().dismiss();
    }

    private void showPreview(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The reply must hold a "data" object with a "buffer" string. When it does not, the
            // JSONException is logged, nothing is rendered, and bufferHtml keeps its earlier
            // value.
            bufferHtml = jsonObject.getJSONObject("data").getString("buffer");
            renderWebView(bufferHtml);
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }


    }

    private void renderWebView(String html) {
        // Overview mode with a wide viewport fits the whole page width on screen at first. Pinch
        // zoom is on but the on-screen zoom buttons are hidden, and the scrollbars are drawn over
        // the content and stay visible.
        printWebView.getSettings().setLoadWithOverviewMode(true);
        printWebView.getSettings().setUseWideViewPort(true);
        printWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        printWebView.setScrollbarFadingEnabled(false);
        printWebView.getSettings().setBuiltInZoomControls(true);
        printWebView.getSettings().setDisplayZoomControls(false);


        String data = html;
        printWebView.loadDataWithBaseURL(null, data, "text/HTML", "UTF-8", null);


    }

    public interface PrintListener {


    }
}
