/*
 * Runs a card payment inside a dialog. It first asks the payments service whether a saved card
 * profile exists. It then either charges that profile after the user agrees, or loads a hosted
 * payment page in a WebView. The page reports its progress by passing JSON strings to JsBridge,
 * and handleCallback turns these into toasts, listener notifications and follow-up requests that
 * record a success or fetch failure descriptions. Every request sends headers decrypted from
 * shared preferences. When a request looks unauthorized, the fragment stores which request to
 * replay in pendingAction, with its arguments, shows TouchIdLoginFragment, and replays the request
 * from onTouchIdSuccess.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.model.StringPair;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Implements TouchIdListener so the login dialog opened by authenticate can report back. The
 * outcome then decides whether the stored request is replayed or this dialog is closed.
 */
public class ChasePaymentFragment extends DialogFragment implements TouchIdListener {

    /**
     * Code and description pairs from the latest failure lookup. loadFailureDetails replaces the
     * list before each request, so entries from an earlier failure never mix with new ones.
     */
    ArrayList<StringPair> errors;

    // Receives the messages posted by the payment page's JavaScript
    @SuppressLint("SetJavaScriptEnabled")

    public class JsBridge {

        /**
         * Set once in the constructor. Each message from the page is forwarded to this fragment's
         * handleCallback.
         */
        ChasePaymentFragment fragment;
        WebView webView;

        public JsBridge(ChasePaymentFragment fragment, WebView webView) {
            this.fragment = fragment;
            this.webView = webView;
        }

        /**
         * Only methods with this annotation can be called from the page's JavaScript. The page
         * reaches this one as messageHandlers.callbackHandler(...) because of the name used in
         * addJavascriptInterface. The raw string is passed through unparsed.
         */
        @JavascriptInterface
        public void callbackHandler(String handler) {
            this.fragment.handleCallback(handler);
        }
    }

    WebView webView;
    /**
     * The empty defaults stay in place when the fragment has no arguments bundle. The request
     * bodies then carry empty strings rather than null.
     */
    String chargeAmount = "";
    String startDate = "";
    String endDate = "";
    String psnId = "";
    FuelEntryListener listener;
    String corpCode = "";
    String dialectCode="";
    /**
     * Short-term token decrypted once in onCreateView. The error handlers compare it with
     * expiredToken to decide whether to re-authenticate. It stays empty if decryption fails.
     */
    private String token = "";
    private SharedPreferences prefs;
    private String expiredToken = "Expired";
    /**
     * Which request to replay after a successful Touch ID login: 1 check profile, 2 charge
     * profile, 3 prompt for payment, 4 update details, 5 failure details. Zero, the initial value,
     * matches no branch in onTouchIdSuccess, so nothing is replayed.
     */
    private int pendingAction = 0;
    /**
     * Arguments saved just before authenticate is called, so the replayed request gets the same
     * inputs as the one that failed. They are overwritten only when another request of the same
     * kind fails.
     */
    private String pendingCustNo;
    private String pendingMessage;
    private String pendingUid;
    private String pendingErrorCode;

    public ChasePaymentFragment() {
        // Required empty public constructor
    }

    /**
     * The listener is kept in a field rather than in the arguments bundle, so only the values
     * below survive in the Bundle. The key strings must match the ones read back in onCreateView
     * exactly.
     */
    public static ChasePaymentFragment newInstance(String chargeAmount,
                                                   String startDate,
                                                   String endDate,
                                                   String psnId,
                                                   String corpCode,
                                                   String dialectCode,
                                                   FuelEntryListener listener) {
        ChasePaymentFragment fragment = new ChasePaymentFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putString("ChasePaymentAmount", chargeAmount);
        args.putString("StartDate", startDate);
        args.putString("EndDate", endDate);
        args.putString("psnID", psnId);
        args.putString("CountryCode", corpCode);
        args.putString("DialetCode",dialectCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero is DialogFragment.STYLE_NORMAL, so only the custom theme changes the dialog's look.
        setStyle(0, R.style.DialogTheme);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressLint("JavascriptInterface")

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh list on each view creation, so errors is never null when the failure handler
        // adds to it.
        errors = new ArrayList<>();

        try {
            // Devices at API 27 (O_MR1) or newer read values with AesIvCipher and older ones with
            // AesKeyCipher. The preference key is itself stored encrypted, so the lookup name is
            // encrypted before getString. The same split appears in buildHeaders and must stay in
            // step with this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // prefs is assigned before the decryption call, so it is set even when decryption
                // throws. buildHeaders depends on that for every later request.
                prefs = getContext().getSharedPreferences(
                        "com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                token = AesIvCipher.decryptString("",
                        prefs.getString(AesIvCipher.encryptString("", "stToken"), ""));

            } else {
                prefs = getContext().getSharedPreferences(
                        "com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

                token = AesKeyCipher.decryptString("AES",
                        prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));

            }
        }
        catch (Exception e) {
            // On failure the token keeps its empty default. The expired-token check then only
            // succeeds through the error-message text.
            Log.d("DecryptionEx:", e.toString());
        }
        if (getArguments() != null) {
            chargeAmount = getArguments().getString("ChasePaymentAmount");
            startDate = getArguments().getString("StartDate");
            endDate = getArguments().getString("EndDate");
            psnId = getArguments().getString("psnID");
            corpCode = getArguments().getString("CountryCode");
            dialectCode=getArguments().getString("DialetCode");
        }
        // The WebView stays blank until promptForPayment loads the payment URL.
        // checkPaymentBeforeReporting below starts the whole flow as soon as the view exists.
        View rootView = inflater.inflate(R.layout.fragment_chasepayment, container, false);
        this.webView = (WebView) rootView.findViewById(R.id.webview);
        this.webView.getSettings().setAllowContentAccess(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Registers the bridge under the name messageHandlers. handleCallback expects the page to
        // pass a JSON object string through it.
        this.webView.addJavascriptInterface(new JsBridge(this, this.webView), "messageHandlers");
        checkPaymentBeforeReporting();
        return rootView;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that payment results arriving after detach are not delivered.
        // notifyPaymentCompleted and handleCallback both check for null first.
        listener = null;
    }

    /**
     * Builds the JSON and auth headers sent with every request. Missing preferences fall back to
     * the given default strings before decryption. If any decryption throws, the headers after
     * that point, including X-DEVICETYPE, are not added, and the partial map is returned.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "stToken"), "")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
            headers.put("X-DEVICETYPE", "ANDROID");

        }
        catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    /**
     * Body for the saved-profile check. Only psnId varies, and paymentAccount and platform are
     * fixed strings shared with the other builders.
     */
    private JSONObject buildProfileJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("psnId", psnId);
            jsonObject.put("paymentAccount", "PUTB");
            jsonObject.put("platform", "andriod"); // android
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }

        return jsonObject;
    }

    /**
     * Charges an existing card profile. custNo comes from the profile check response, and the
     * period and amount come from the arguments bundle.
     */
    private JSONObject buildProcessPaymentJson(String custNo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("psnId", psnId);
            jsonObject.put("periodStartDt", startDate);
            jsonObject.put("periodEndDt", endDate);
            jsonObject.put("custno", custNo);
            jsonObject.put("chargeAmt", chargeAmount);
            jsonObject.put("paymentAccount", "PUTB");
            jsonObject.put("platform", "andriod");
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }

        return jsonObject;
    }

    /**
     * Options for the hosted payment page. Every flag is sent as a string rather than a JSON
     * boolean, and the card-type list is fixed to a single value.
     */
    private JSONObject buildPromptJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("personId", psnId);
            jsonObject.put("chargeAmount", chargeAmount);
            jsonObject.put("periodStartDate", startDate);
            jsonObject.put("periodEndDate", endDate);
            jsonObject.put("saveProfile", "true");
            jsonObject.put("allowAmex", "false");
            jsonObject.put("requireCCV", "true");
            jsonObject.put("requireAddress", "true");
            jsonObject.put("corpCode", corpCode);
            jsonObject.put("allowedCardTypes","mastercard");
            jsonObject.put("returnURLcode", "di");
            jsonObject.put("paymentAccount", "PUTB");
            jsonObject.put("platform", "andriod");
        }

        catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }

        return jsonObject;
    }

    /**
     * uID and message come from the page's "complete" message. They are sent back so the service
     * can record the finished payment.
     */
    private JSONObject buildUpdateJson(String messge, String uID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", messge);
            jsonObject.put("uID", uID);
            jsonObject.put("paymentAccount", "PUTB");
            jsonObject.put("platform", "andriod");
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
        return jsonObject;

    }

    /**
     * Body for the failure description lookup. Errorcode is the page's errorCode, passed through
     * unchanged, and may be empty when the page sent none.
     */
    private JSONObject buildFailureJson(String Errorcode)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("failures",Errorcode);
            jsonObject.put("dialectCode",dialectCode);
            jsonObject.put("dspType","1");
        } catch (JSONException e) {
            Log.d("JsonEx:",e.toString());
        }
        return jsonObject;
    }

    /**
     * First request of the flow. A true "success" means a saved profile exists, so the user is
     * asked whether to reuse that card. Otherwise the hosted page is requested.
     */
    private void checkPaymentBeforeReporting() {

        try {
            showLoading();
            RequestHelper requestHelper = new RequestHelper("chasepayment");
            requestHelper.requestJsonObject(Request.Method.POST, "https://api.payments-host.example/v2.0/service/data/driver/getPaymentBeforeReporting", buildProfileJson(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(final String response) {
                    hideLoading();
                    Log.i("ChasePaymentActivity", "" + response);
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        // optBoolean gives false when the key is missing or the body has no such
                        // field, which leads to promptForPayment. A missing custNo becomes an
                        // empty string.
                        boolean success = jsonObject.optBoolean("success");
                        final String custNo = jsonObject.optString("custNo");
                        if (success) {
                            DialogHelper.showTwoButtonDialog(getContext(),
                                    "",
                                    getString(R.string.use_same_card_message),
                                    getString(R.string.dialog_no),
                                    getString(R.string.dialog_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            // Yes charges the saved profile with custNo. No, or
                                            // any other button, falls back to entering a new card
                                            // on the hosted page.
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                processProfilePayment(custNo);
                                            } else {
                                                promptForPayment();
                                            }
                                        }
                                    });
                        } else {
                            promptForPayment();
                        }
                    } catch (JSONException e) {
                        Log.d("JsonEx:", e.toString());
                    }
                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    Log.d("Err: ", errorMessage);
                    hideLoading();
                    try {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        } else {
                        }
                    } catch (Exception e) {
                        Log.d("JsonEx:", e.toString());
                    }
                    // Treated as an expired session when the message mentions 401 or
                    // AuthFailureError, or when the stored token equals "Expired" ignoring case.
                    // Other errors only hide the spinner. The same test guards each request's
                    // replay.
                    if(errorMessage.contains("401") || errorMessage.contains("AuthFailureError") || token.equalsIgnoreCase(expiredToken)) {
                        authenticate(1);
                    }
                }

                @Override
                public void onBadResponse() {
                    hideLoading();
                }
            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
            hideLoading();
        }
    }


    /**
     * Charges the saved profile. On success the listener is told the entry was added. The response
     * body is not read, so any 2xx reply counts as paid.
     */
    private void processProfilePayment(String custNo) {

        try {
            showLoading();
            RequestHelper requestHelper = new RequestHelper("chasepayment");
            requestHelper.requestJsonObject(Request.Method.POST, "https://api.payments-host.example/v2.0/service/data/driver/processProfilePayment", buildProcessPaymentJson(custNo), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(final String response) {
                    hideLoading();
                    notifyPaymentCompleted();
                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    hideLoading();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        } else {
                        }
                    } catch (Exception e) {
                        Log.d("JsonEx:", e.toString());
                    }
                    if(errorMessage.contains("401") || errorMessage.contains("AuthFailureError") || token.equalsIgnoreCase(expiredToken)) {
                        // Stored before authenticate so onTouchIdSuccess can repeat the charge for
                        // the same customer number.
                        pendingCustNo = custNo;
                        authenticate(2);
                    }
                }

                @Override
                public void onBadResponse() {
                    hideLoading();
                }
            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
            hideLoading();
        }

    }

    private void notifyPaymentCompleted() {
        if (listener != null) {
            listener.onEntryAdded(this);
        }
    }

    /**
     * Asks the service for a payment session and loads its page. The response needs "token" and
     * "url". A missing key throws JSONException, which hides the spinner and loads nothing.
     */
    private void promptForPayment() {
        try {
            showLoading();
            RequestHelper requestHelper = new RequestHelper("chasepayment");
            requestHelper.requestJsonObject(Request.Method.POST, "https://api.payments-host.example/v2.0/service/data/driver/promptForPayment", buildPromptJson(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(final String response) {
                    hideLoading();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // This local token shadows the field of the same name. The session token
                        // only builds the URL, while the error handler below still reads the
                        // stored auth token.
                        String token = jsonObject.getString("token");
                        String url = jsonObject.getString("url") + "?uID=" + token;
                        final String paymentHost = Uri.parse(url).getHost();

                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Navigation is allowed only to the same host as the first page,
                                // compared case-insensitively. Returning true in every case means
                                // the WebView never loads a link on its own, so links to any other
                                // host are simply dropped.
                                if (paymentHost != null && paymentHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                                    view.loadUrl(url);
                                }
                                return true;
                            }

                            @Override
                            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                super.onReceivedError(view, request, error);
                            }
                        });
                        // The client is set before loading, so the first page's own redirects
                        // already go through the host check above.
                        webView.loadUrl(url);

                    } catch (JSONException e) {
                        Log.d("JsonEx:", e.toString());
                        hideLoading();
                    }

                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    hideLoading();
                    if(errorMessage.contains("401") || errorMessage.contains("AuthFailureError") || token.equalsIgnoreCase(expiredToken)) {
                        authenticate(3);
                    }
                }

                @Override
                public void onBadResponse() {
                    hideLoading();
                }

            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
            hideLoading();
        }
    }

    /**
     * Records the page's completion message and uID with the service. On success it only hides the
     * spinner, because the listener was already notified in handleCallback.
     */
    private void updatePaymentDetails(String messge, String uID) {
        try {
            showLoading();
            RequestHelper requestHelper = new RequestHelper("chasepayment");
            requestHelper.requestJsonObject(Request.Method.POST, "https://api.payments-host.example/v2.0/service/data/driver/updatePaymentDetails", buildUpdateJson(messge, uID), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(final String response) {
                    hideLoading();
                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    hideLoading();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        } else {
                        }
                    } catch (Exception e) {
                        Log.d("JsonEx:", e.toString());
                    }
                    if(errorMessage.contains("401") || errorMessage.contains("AuthFailureError") || token.equalsIgnoreCase(expiredToken)) {
                        pendingMessage = messge;
                        pendingUid = uID;
                        authenticate(4);
                    }
                }

                @Override
                public void onBadResponse() {
                    hideLoading();
                }
            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
            hideLoading();
        }
    }

    /**
     * Fetches readable descriptions for a failed payment's error code and shows them in a dialog
     * of up to three rows.
     */
    private void loadFailureDetails(String Errorcode) {
        try {
            showLoading();
            errors = new ArrayList<>();
            RequestHelper requestHelper = new RequestHelper("chasepayment");
            requestHelper.requestJsonObject(Request.Method.POST,"https://api.payments-host.example/v2.0/service/data/driver/getFailureDetails",buildFailureJson(Errorcode),buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.e("String chaseError",response);
                    hideLoading();
                }
                @Override
                public void onErrorResponse(String errorMessage) {
                    hideLoading();
                    // The failure list arrives as an array, which the request reports as a parse error
                    String json = errorMessage.replace("com.android.volley.ParseError: org.json.JSONException: Value","");
                    String json1 = json.replace("of type org.json.JSONArray cannot be converted to JSONObject","");
                    try {
                        // For example, "...Value [{"code":"E1","description":"Declined"}] of type
                        // ..." loses its fixed prefix and suffix, leaving the array text with
                        // spaces around it, which JSONArray accepts. Any other error text fails to
                        // parse, is only printed, and no dialog appears.
                        JSONArray jsonarr = new JSONArray(json1);
                        // An empty array shows no dialog. showErrorDialog reads the first entry
                        // without a size check, so it must only be called with at least one entry.
                        if(jsonarr.length()!=0) {
                            for (int i = 0; i < jsonarr.length(); i++) {
                                JSONObject jsnobject = jsonarr.getJSONObject(i);
                                if (jsnobject != null) {
                                    String code = jsnobject.optString("code");
                                    String description = jsnobject.optString("description");
                                    StringPair stringPair = new StringPair(code, description);
                                    errors.add(stringPair);
                                } else {
                                    Log.e("Empty_Json Object", "Empty_Json_Object_ChasePayment");
                                }
                            }
                            if (errors != null) {
                                showErrorDialog(errors);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        } else {
                        }
                    } catch (Exception e) {
                        Log.d("JsonEx:", e.toString()); }
                        // The failure lookup can both show the error dialog and trigger
                        // re-authentication for the same error message. A replay resets errors
                        // before filling it again.
                        if(errorMessage.contains("401") || errorMessage.contains("AuthFailureError") || token.equalsIgnoreCase(expiredToken)) {
                            pendingErrorCode = Errorcode;
                            authenticate(5);
                        }
                    }

                @Override
                public void onBadResponse() {
                    hideLoading();
                }
            });
        }
        catch (JSONException e)
        {
            Log.d("JsonEx:", e.toString());
            hideLoading();
        }
    }


    /**
     * Dispatches on the first key present, in the order tested, so a message carrying both
     * "cancel" and "complete" counts as a cancel. For example
     * {"complete":1,"message":"ok","uID":"u7"} gives step 7, records "ok"/"u7" with the service,
     * and calls onEntryAdded. Unknown keys leave step at 0, so nothing is shown or reported.
     * Malformed JSON is only logged.
     */
    void handleCallback(String json) {
        int step = 0;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String feedback = getString(R.string.chase_payment_message);
            if (jsonObject.has("cancel")) {
                feedback = getString(R.string.chase_payment_cancel_meassage1);
                Toast.makeText(getContext(), feedback, Toast.LENGTH_SHORT).show();
                step = 1;
            } else if (jsonObject.has("whatCVV2AndWhatsThis")) {
                feedback = getString(R.string.chase_payment_what_is_this_meassage);
                Toast.makeText(getContext(), feedback, Toast.LENGTH_SHORT).show();
                step = 2;
            } else if (jsonObject.has("whatCVV2")) {
                feedback = getString(R.string.chase_payment_what_is_this_meassage);
                Toast.makeText(getContext(), feedback, Toast.LENGTH_SHORT).show();
                step = 3;
            } else if (jsonObject.has("whatsThis")) {
                feedback = getString(R.string.chase_payment_what_is_this_meassage);
                Toast.makeText(getContext(), feedback, Toast.LENGTH_SHORT).show();
                step = 4;
            } else if (jsonObject.has("cvv")) {
                feedback = getString(R.string.chase_payment_what_is_this_meassage);
                Toast.makeText(getContext(), feedback, Toast.LENGTH_SHORT).show();
                step = 5;
            } else if (jsonObject.has("start")) {
                feedback = getString(R.string.chase_payment_transcation_process);
                Toast.makeText(getContext(), feedback, Toast.LENGTH_SHORT).show();
                step = 6;
            } else if (jsonObject.has("complete")) {
                String chaseResponseMessage = "";
                String chaseResponseUid = "";
                feedback = getString(R.string.chase_payment_success_message);
                Toast.makeText(getContext(), feedback, Toast.LENGTH_SHORT).show();
                step = 7;
                chaseResponseMessage = jsonObject.optString("message");
                chaseResponseUid = jsonObject.optString("uID");
                updatePaymentDetails(chaseResponseMessage, chaseResponseUid);
            } else if (jsonObject.has("failed")) {
                feedback = getString(R.string.chase_payment_not_success_message);
                step = 8;
                String chaseResponseErrorCode = "";
                chaseResponseErrorCode = jsonObject.optString("errorCode");
                loadFailureDetails(chaseResponseErrorCode);
            }
            // Only cancel, complete and failed reach the listener, as removed, added and updated.
            // Steps 2 to 6 only show a toast.
            if (step == 1 && listener != null) {
                listener.onEntryRemoved(this);
            }
            if (step == 7 && listener != null) {
                listener.onEntryAdded(this);
            }
            if (step == 8 && listener != null) {
                listener.onEntryUpdated(this);
            }

        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }


    /**
     * Uses the shared progress dialog instance. Each request shows it once, and each callback path
     * hides it, so the spinner never outlives a request.
     */
    private void showLoading() {
        ProgressDialogHelper.getInstance().show(getContext());
    }

    private void hideLoading() {
        ProgressDialogHelper.getInstance().dismiss();
    }

    /**
     * Records which request to replay, then opens the Touch ID login dialog over the host
     * activity. getActivity() must be non-null here, so this is only reached while the fragment is
     * attached.
     */
    void authenticate(int action) {
        ProgressDialogHelper.getInstance().show(getContext());
        pendingAction = action;
        DialogFragment touchIdLoginFragment = TouchIdLoginFragment.newInstance(this);
        touchIdLoginFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        if (touchIdLoginFragment.isVisible()) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Replays the stored request with its saved arguments. pendingAction is not reset, so a later
     * success without a new failure repeats the same request.
     */
    @Override
    public void onTouchIdSuccess() {
        if (pendingAction == 1) {
            checkPaymentBeforeReporting();
        } else if (pendingAction == 2) {
            processProfilePayment(pendingCustNo);
        } else if (pendingAction == 3) {
            promptForPayment();
        } else if (pendingAction == 4) {
            updatePaymentDetails(pendingMessage, pendingUid);
        }
        else if (pendingAction == 5){

            loadFailureDetails(pendingErrorCode);
        }
    }

    @Override
    public void onTouchIdFailure() {
        if(ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        dismiss();
    }
    /**
     * Fills up to three code and message rows from the list. Rows beyond the list's size keep
     * their layout text, and entries past the third are not shown. Only OK closes the dialog
     * because it is not cancelable. Nothing is shown once the fragment has left its activity.
     */
    private void showErrorDialog(ArrayList<StringPair> error)
    {
        if(getActivity()!=null){
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.chasepay_errordialog);
            dialog.setCancelable(false);
            TextView txterrorcode1 = (TextView) dialog.findViewById(R.id.txterrorcode1);
            TextView txterrorcode2 = (TextView) dialog.findViewById(R.id.txterrorcode2);
            TextView txterrorcode3 = (TextView) dialog.findViewById(R.id.txterrorcode3);
            TextView txterrormsg1 = (TextView) dialog.findViewById(R.id.txterrormsg1);
            TextView txterrormsg2 = (TextView) dialog.findViewById(R.id.txterrormsg2);
            TextView txterrormsg3 = (TextView) dialog.findViewById(R.id.txterrormsg3);

            txterrorcode1.setText(getResources().getString(R.string.chasepayerror) + error.get(0).getFirst());
            if (error.size() > 1) {
                txterrorcode2.setText(getResources().getString(R.string.chasepayerror) + error.get(1).getFirst());
            }
            if (error.size() > 2) {
                txterrorcode3.setText(getResources().getString(R.string.chasepayerror) + error.get(2).getFirst());
            }


            txterrormsg1.setText(error.get(0).getSecond());
            if (error.size() > 1) {
                txterrormsg2.setText(error.get(1).getSecond());
            }
            if (error.size() > 2) {
                txterrormsg3.setText(error.get(2).getSecond());
            }

            final Button btnok = (Button) dialog.findViewById(R.id.btnok);
            btnok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
            }
        }
