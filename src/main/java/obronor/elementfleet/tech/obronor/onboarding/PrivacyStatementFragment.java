/*
 * Shows the privacy policy as HTML in a WebView. onCreateView reads request fields from arguments
 * or saved state and applies the app locale from the stored dialect code. It then reads the
 * session token, login and corporate code from shared preferences. When a network is available,
 * loadTerms sends buildRequestBody's JSON with buildHeaders' headers and loads the returned HTML
 * after turning two support numbers into tel: links; otherwise an error message is shown.
 */
package obronor.elementfleet.tech.obronor.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class PrivacyStatementFragment  extends Fragment {

    /**
     * Log tag shared by the exception handlers below.
     */
    String tag = "Exception";
    private SharedPreferences prefs;
    private String country;
    /**
     * Country sent by buildRequestBody for the MX corporate code and, in the CA and FA branches,
     * for dialect 5.
     */
    private String defaultCountry = "Mexico";
    private String corpCode;
    private String language;
    private String login;
    private String token;
    private String dialectCode;
    private NotificationListener listener;
    /**
     * Kept as a field because the request callback in loadTerms writes into it after onCreateView
     * has returned.
     */
    private WebView termsWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // listener must already be set here; onAttach only sets it when the host implements
        // NotificationListener.
        listener.updateState(getResources().getString(R.string.privacy_statement), true);

        // Values read here are partly replaced later: preferences overwrite login and corpCode,
        // applyLocale overwrites language, and buildRequestBody overwrites country. Argument
        // values survive only where one of those later steps throws before reaching them.
        if (savedInstanceState == null) {
            Bundle extras = getArguments();
            if(extras == null) {
                corpCode = null;
                country = null;
                login = null;
                language = null;

            } else {
                country = extras.getString("country");
                login = extras.getString("login");
                corpCode = extras.getString("corpCd");
                language = extras.getString("language");
            }
        } else {
            country = (String) savedInstanceState.getSerializable("country");
            login = (String) savedInstanceState.getSerializable("login");
            corpCode = (String) savedInstanceState.getSerializable("corpCd");
            language = (String) savedInstanceState.getSerializable("language");
        }

        prefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // Sets the language field to French, Spanish or English from the stored dialect code, and
        // buildRequestBody sends that full name.
        applyLocale();
        SharedPreferences stKeyPrefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        try {
            // From API 27 (O_MR1) the IV-based cipher is used, below it the key-based one. In
            // both, the preference key is the encrypted name and the stored value is decrypted. A
            // missing entry passes the default (empty for the token, "login" for login) to
            // decryptString.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                token = AesIvCipher.decryptString("AES",
                        stKeyPrefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
                login = AesIvCipher.decryptString("AES",
                        stKeyPrefs.getString(AesIvCipher.encryptString("AES", "login"), "login"));
                corpCode = stKeyPrefs.getString("corpCode", "");
            } else {
                token = AesKeyCipher.decryptString("AES",
                        stKeyPrefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                login = AesKeyCipher.decryptString("AES",
                        stKeyPrefs.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
                corpCode = stKeyPrefs.getString("corpCode", "");
            }

        } catch (Exception e) {
            // A decryption failure is only logged; token and login keep their previous values, and
            // corpCode is not read if the failure came first.
            Log.d("DecryptionEx:", e.toString());
        }

        // buildRequestBody needs this to choose the country; applyLocale reads the same key
        // separately into its own local variable.
        dialectCode = stKeyPrefs.getString("phhDialectCd", "");

        View rootView = inflater.inflate(R.layout.fragment_privacy_statement, container, false);
        TextView errorMsgView = (TextView) rootView.findViewById(R.id.changepwd_tv_error_msg_prompt);
        termsWebView = (WebView) rootView.findViewById(R.id.activity_terms_condition_webview_terms_n_condition);

        // The request is sent only with a connection; otherwise the view shows the network error
        // and nothing retries later.
        if(NetworkUtils.isNetworkAvailable(getContext())) {
            //Safe
            errorMsgView.setVisibility(View.GONE);
            loadTerms();
        } else {
            //Error
            errorMsgView.setVisibility(View.VISIBLE);
            errorMsgView.setText(R.string.error_check_network);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            String errorMsg = context.toString();
            Log.d(errorMsg, " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Maps the stored dialect code to a locale: 3 gives fr/French, 5 gives es/Spanish, and
     * anything else, including a missing value, gives en/English. The local language holds the
     * locale code, while this.language holds the name sent to the server.
     */
    private void applyLocale(){

        prefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        String dialectCode = prefs.getString("phhDialectCd", "");

        String language;

        if(dialectCode.equalsIgnoreCase("3")) {
            language = "fr";
            this.language = "French";
        } else  if(dialectCode.equalsIgnoreCase("5")) {
            language = "es";
            this.language = "Spanish";
        } else {
            language = "en";
            this.language = "English";
        }

        Locale locale = new Locale(language);
        // Changes the process-wide default locale, not just this screen's.
        Locale.setDefault(locale);
        Configuration config = new Configuration();

        // API 24 and above use setLocale with createConfigurationContext; older versions write the
        // locale into the base context's resources in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            getActivity().getBaseContext().createConfigurationContext(config);
        } else {
            config.locale = locale;
            getActivity().getBaseContext().getResources().updateConfiguration(config,
                    getActivity().getBaseContext().getResources().getDisplayMetrics());
        }
    }


    private void loadTerms(){
        try {
            // Shown before the body and headers are built, so every exit path, including the catch
            // below, dismisses it.
            ProgressDialogHelper.getInstance().show(getContext());
            final JSONObject body = buildRequestBody();
            final HashMap<String, String> headers = buildHeaders();

            new RequestHelper(getContext()).requestString(1, "https://api.service.example/v2.0/service/data/personalize/TNCPolicy",
                    body,headers,
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject result = new JSONObject(response);

                                // Status is compared with the string "true"; any other value
                                // leaves the WebView empty, and only the progress dialog is
                                // dismissed.
                                if (result.getString("Status").equals("true")) {

                                    String data = result.getString("data");

                                    // make the support phone numbers dialable
                                    if(data.contains("1-800-555-0100")){
                                        // replace wraps every occurrence of the number in a tel:
                                        // anchor so tapping it opens the dialer; the contains
                                        // check only skips building the link when the number is
                                        // absent.
                                        String link = "<a href=\"tel:" + "1-800-555-0100" + "\">" +"1-800-555-0100" + "</a>";
                                        data = data.replace("1-800-555-0100", link);
                                    }

                                    if(data.contains("800-555-0199")){
                                        String link = "<a href=\"tel:" + "800-555-0199" + "\">" +"800-555-0199" + "</a>";
                                        data = data.replace("800-555-0199", link);
                                    }

                                    termsWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);

                                    ProgressDialogHelper.getInstance().dismiss();
                                }

                            } catch (JSONException e) {
                                Log.d(tag, e.toString());
                                // Reached on unparseable JSON or a missing Status or data key; OK
                                // re-runs loadTerms, which shows the progress dialog again.
                                DialogHelper.showSimpleDialog(getContext(),getString(R.string.app_name), getString(R.string.tnc_error_loading_agreement), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        loadTerms();
                                    }
                                });
                            }
                        }
                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            // The screen may have been left before the failure arrived; there is
                            // then no screen to show the message on.
                            if (getContext() == null) {
                                return;
                            }
                            DialogHelper.showSimpleDialog(getContext(),getString(R.string.app_name), getString(R.string.tnc_error_loading_agreement), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    loadTerms();
                                }
                            });
                        }
                        @Override
                        public void onBadResponse() {
                            // A bad response only clears the progress dialog; no message or retry
                            // is offered.
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    }
            );
        }
        catch (Exception e) {
            Log.d(tag, e.toString());
            // The request was never sent. Retrying would fail the same way, so OK only closes the
            // message.
            ProgressDialogHelper.getInstance().dismiss();
            DialogHelper.showSimpleDialog(getContext(),getString(R.string.app_name), getString(R.string.tnc_error_loading_agreement), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Chooses the country from corpCode and dialect: CA gives Canada, FA gives US, MX always gives
     * Mexico, and any other code gives Canada. In every branch except MX, dialect 5 switches the
     * result to Mexico. Example: corpCode "fa" with dialect "5" matches FA case-insensitively and
     * sends Mexico. corpCode must be non-null here.
     */
    private JSONObject buildRequestBody(){

        if(corpCode.equalsIgnoreCase("CA")) {
            if(dialectCode.equalsIgnoreCase("5")){
                country = defaultCountry;
            } else {
                country = "Canada";
            }
        } else  if(corpCode.equalsIgnoreCase("FA")){
            if(dialectCode.equalsIgnoreCase("5")) {
                country = defaultCountry;
            } else {
                country = "US";
            }
        } else  if(corpCode.equalsIgnoreCase("MX")){
            country = defaultCountry;
        } else {
            if(dialectCode.equalsIgnoreCase("5")) {
                country = "Mexico";
            } else {
                country = "Canada";
            }
        }

        JSONObject body = new JSONObject();

        // A failure while filling is only logged, and the partly filled body is still returned and
        // sent.
        try {
            body.put("country", country);
            body.put("login", login);
            body.put("corpCd", corpCode);
            body.put("application_Type", "Native");
            body.put("language", language);
            body.put("docType", "Policy");
            body.put("loginFlag", "false");
        }  catch (Exception e) {
            Log.d(tag, e.toString());
        }

        return body;
    }

    private HashMap<String, String> buildHeaders(){

        // The token decrypted in onCreateView goes into X-AUTH-ST; if decryption failed it may
        // still be null, which HashMap accepts.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-AUTH-ST", token);
        headers.put("X-DEVICETYPE", "ANDROID");

        return headers;
    }

}
