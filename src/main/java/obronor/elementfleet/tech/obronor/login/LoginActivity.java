/*
 * Runs the sign-in screen: the user can switch the UI between English, French and Spanish, sign in
 * with a username and password, or be signed in with an SSO token passed in the launching intent.
 * onCreate reads the language and logout flag from the intent or saved state, starts an SSO login
 * when a token is present, then loads preferences, applies the language, creates the session
 * manager, binds views and attaches listeners. Both login paths send through the apiClient field,
 * and a SUCCESS response goes through handleLoginResponse to the eligibility request and then to
 * navigateAfterLogin, which picks the next screen. The values handleLoginResponse reads back from
 * appPrefs stay in fields that the terms-and-conditions request uses later.
 */
package obronor.elementfleet.tech.obronor.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.AppUpdateChecker;
import obronor.elementfleet.tech.obronor.application.AppUpdateListener;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.newaccountregistration.RegisterActivity;
import obronor.elementfleet.tech.obronor.securityquestion.SecurityQuestionActivity;
import obronor.elementfleet.tech.obronor.session.SessionState;
import obronor.elementfleet.tech.obronor.termscondition.TermsAndConditionActivity;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.utilities.SessionManager;

/**
 * Implements AppUpdateListener so that handleLoginResponse can pass this activity to
 * AppUpdateChecker; both callbacks are empty, so an update result never changes where login goes
 * next.
 */
public class LoginActivity extends Activity implements AppUpdateListener {
    /**
     * localeCode holds the two-letter code last applied ("en", "fr" or "es"). language holds a
     * dialect code such as "3" or "5", but initLanguage reassigns it from preferences in both of
     * its branches.
     */
    String localeCode = "", language;

    /**
     * When the launching intent carries "true" under "logout", initLanguage takes the dialect code
     * from DeviceIdSharedPre rather than from the login language preferences. An SSO launch forces
     * it back to "false".
     */
    String loggedOutFlag = "false";

    boolean hasIntentExtras = false;

    private TextView frenchLangLink, spanishLangLink, loginTitle, errorMessageView;

    Locale locale;

    SharedPreferences languagePrefs;

    Configuration configuration;

    SharedPreferences.Editor languageEditor;

    private TextInputLayout usernameLayout, passwordLayout;

    private EditText usernameInput, passwordInput;

    private Button loginButton, newAccountButton;

    private TextView forgotUsernameLink, forgotPasswordLink;

    private String englishName = "English";

    private String frenchName = "French";

    private String spanishName = "Spanish";

    /**
     * Display name ("English", "French" or "Spanish") set by applyLanguage, applyLanguageFromCode
     * and applyStoredLanguage. It is passed as the language extra to child screens and is sent in
     * the terms-and-conditions payload.
     */
    String selectedLanguage = "";

    private String contentTypeHeader = "Content-Type";

    private String jsonContentType = "application/json";

    AppUpdateListener sessionListener;

    /**
     * Both start empty and are filled from appPrefs in handleLoginResponse. buildTncPayload
     * derives the country from them, and the SSO link passes corpCode on, so before any login
     * succeeds that extra is an empty string.
     */
    String corpCode = "", dialectCode = "";

    RequestHelper apiClient;

    SessionManager sessionManager;

    private String languageKey = "language";

    private String loginKey = "login";

    private String countryKey = "country";

    private String corpCodeKey = "corpCd";

    private String statusKey = "status";

    private String usernameKey = "username";

    private String falseValue = "false";

    private SharedPreferences appPrefs;

    String sessionToken = "";

    String userLogin = "";

    /**
     * Set to true in navigateAfterLogin when the stored changePwdInd is "true"; no code in this
     * class sets it back to false.
     */
    boolean passwordChangeRequired = false;

    /**
     * Decided in navigateAfterLogin from the first-launch state and a per-login marker key, then
     * read a few lines later in the same call.
     */
    boolean tncRequired;

    /**
     * Assigned only inside buildTncPayload. Screens opened before that call, such as the
     * password-expired dialog's target, receive the empty initial value.
     */
    String country = "";

    private String mexicoCountry = "Mexico";

    ImageView imgfindfuel;

    LinearLayout loginfuel;

    private ImageView imgfindrepair;

    String loginId = "";
    /**
     * A non-null value marks an SSO sign-in. performSsoLogin is started with it, buildSsoRequest
     * sends it, navigateAfterLogin uses it to go straight to the home screen, and showSsoDialog
     * appends it to the page it opens.
     */
    String ssoToken;

    /**
     * Set to 0, 1 or 2 for English, French or Spanish by applyLanguageFromCode.
     */
    int languageIndex;

    SharedPreferences deviceIdPrefs;

    /**
     * Despite its name this is the editor of appPrefs, not of deviceIdPrefs. It writes the
     * "FromTouchIdForgotAuth" and "FromTouchIdForTouchButton" flags.
     */
    SharedPreferences.Editor touchIdEditor;

    boolean isEnglishSelected, isFrenchSelected, isSpanishSelected;

    private TextView ssoLoginLink;

    private  TextView ssoLabel;

    LinearLayout loginrepair;
    TextView fuel, repair;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sessionListener = LoginActivity.this;
        // A null bundle means a fresh launch, so the language and logout flag come from the
        // intent. A recreated activity takes the language from the saved bundle instead and keeps
        // loggedOutFlag at its default.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                language = null;
            } else {
                language = extras.getString(languageKey);
                loggedOutFlag = extras.getString("logout");
                hasIntentExtras = true;
            }
        } else {
            language = (String) savedInstanceState.getSerializable(languageKey);
            hasIntentExtras = true;
        }

        // The extras are read again whatever the saved state. A recreated activity whose intent
        // still holds "ssologin" therefore sends the SSO request again.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ssoToken = extras.getString("ssologin");
        }
        if (ssoToken != null) {
            // Forcing "false" makes initLanguage read the language from Login_Language_Selected
            // instead of the post-logout source.
            loggedOutFlag = "false";
            // Runs before the preferences and views below are assigned. Its response handlers
            // reach handleLoginResponse, which uses appPrefs, touchIdEditor and views that only
            // exist after the rest of onCreate.
            performSsoLogin(ssoToken);
        }
        // languageEditor has to exist before initLanguage, because applyLanguage commits the
        // chosen language through it.
        languagePrefs = getSharedPreferences("Login_Language_Selected", Context.MODE_PRIVATE);
        languageEditor = languagePrefs.edit();
        deviceIdPrefs = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);

        appPrefs = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", MODE_PRIVATE);
        touchIdEditor = appPrefs.edit();
        // initLanguage comes before setupListeners, and it binds the views itself because
        // applyLanguageFromCode writes labels. The bindViews call that follows looks the same ids
        // up again and gets the same views.
        initLanguage();
        initSessionManager();
        bindViews();
        setupListeners();
    }

    private void initLanguage() {
        this.bindViews();
        // After a logout, the dialect code stored under phhDialectCd in DeviceIdSharedPre is
        // copied into the login language preferences and then applied. A missing value is read as
        // "" and falls to the English branch.
        if (loggedOutFlag.equalsIgnoreCase("true")) {
            SharedPreferences deviceIdPrefs = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
            language = deviceIdPrefs.getString("phhDialectCd", "");
            languageEditor.putString("phhDialectCd", language);
            languageEditor.commit();
            this.applyLanguageFromCode(language);
        } else {
            // On a normal launch the last language chosen on this screen is reused. When nothing
            // was stored, applyLanguageFromCode selects English and saves "1".
            languagePrefs = getSharedPreferences("Login_Language_Selected", Context.MODE_PRIVATE);
            language = languagePrefs.getString("phhDialectCd", "");
            this.applyLanguageFromCode(language);
        }
    }

    public void initSessionManager() {
        sessionManager = new SessionManager(getApplicationContext());
    }

    /**
     * Attaches every click, touch and editor listener. It must run after bindViews, since every
     * view field it uses is null before that.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        // Runs the focus toggle once so the fields start in a known state before any listener
        // fires.
        updateInputFocus();

        // Touching a field clears that field's error and the shared error line. Returning false
        // lets the touch carry on to the EditText's normal handling, such as focus and cursor
        // placement.
        usernameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(usernameLayout, usernameInput, errorMessageView);
                return false;
            }
        });

        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(passwordLayout, passwordInput, errorMessageView);
                return false;
            }
        });

        passwordInput
                .setOnEditorActionListener(
                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // The keyboard action on the password field is handed to
                                // NetworkUtils together with this activity. Returning false leaves
                                // the default IME handling in place.
                                NetworkUtils.handleEditorAction(actionId, passwordInput, LoginActivity.this);
                                return false;
                            }
                        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessageView.setVisibility(View.GONE);
                LoginActivity.this.updateInputFocus();
                // validateInputs checks both fields before returning, so both errors show at once.
                // The network check comes next, so performLogin only runs when both fields are
                // non-blank and a network is available.
                if (LoginActivity.this.validateInputs()) {
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                        LoginActivity.this.performLogin();
                    else
                        NetworkUtils.showMessage(errorMessageView, getResources()
                                .getString(R.string.error_check_network));
                }
            }
        });

        newAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.updateInputFocus();
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // The literal "language" is the same key as languageKey, so the registration
                // screen receives the extra under the same name as the other screens.
                intent.putExtra("language", selectedLanguage);
                startActivity(intent);
                // The form is cleared after the next screen is started, so coming back shows empty
                // fields with no errors.
                LoginActivity.this.clearForm();
            }
        });

        forgotUsernameLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.updateInputFocus();
                Intent intent = new Intent(LoginActivity.this, ForgotUsernameActivity.class);
                intent.putExtra(languageKey, selectedLanguage);
                startActivity(intent);
                LoginActivity.this.clearForm();
            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.updateInputFocus();
                Intent intent = new Intent(LoginActivity.this,
                        ForgotPasswordUserInfoActivity.class);
                intent.putExtra(languageKey, selectedLanguage);
                // The flag is committed synchronously before startActivity, so "NO" is already
                // written to appPrefs when the forgot-password screen opens.
                touchIdEditor.putString("FromTouchIdForgotAuth", "NO");
                touchIdEditor.commit();
                startActivity(intent);
                LoginActivity.this.clearForm();
                errorMessageView.setVisibility(View.GONE);
            }
        });

        frenchLangLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link toggles between French and English. When it reads R.string.francais the
                // UI is in English or Spanish and switches to French with dialect code "3"; when
                // French is active applyLanguage has set its label to English, so a tap returns to
                // English with code "1".
                if (LoginActivity.this.frenchLangLink.getText().toString()
                        .equalsIgnoreCase(getString(R.string.francais)))
                    LoginActivity.this.applyLanguage(frenchName, "fr", "3");
                else
                    LoginActivity.this.applyLanguage(englishName, "en", "1");
            }
        });

        // Same toggle for Spanish: the R.string.espanol label switches to ("Spanish", "es", "5"),
        // and any other label returns to ("English", "en", "1").
        spanishLangLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.this.spanishLangLink.getText().toString()
                        .equalsIgnoreCase(getString(R.string.espanol)))
                    LoginActivity.this.applyLanguage(spanishName, "es", "5");
                else
                    LoginActivity.this.applyLanguage(englishName, "en", "1");
            }
        });

        // The fuel image and the fuel layout below open the same service search with "FindFuel";
        // the repair image and layout both use "FindRepair". Each one passes the current display
        // language and turns off the transition animation.
        imgfindfuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FindServiceActivity.class);
                intent.putExtra("FindService", "FindFuel");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra(languageKey, selectedLanguage);
                startActivity(intent);
            }
        });

        imgfindrepair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FindServiceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra(languageKey, selectedLanguage);
                intent.putExtra("FindService", "FindRepair");
                startActivity(intent);
            }
        });

        loginrepair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FindServiceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra(languageKey, selectedLanguage);
                intent.putExtra("FindService", "FindRepair");
                startActivity(intent);
            }
        });

        loginfuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FindServiceActivity.class);
                intent.putExtra("FindService", "FindFuel");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra(languageKey, selectedLanguage);
                startActivity(intent);
            }
        });

        ssoLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // corpCode is passed as it stands. Before a login succeeds in this activity it is
                // still the empty initial value.
                Intent intent = new Intent(LoginActivity.this, Ssologin.class);
                intent.putExtra(corpCodeKey, corpCode);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The tag matches the "loginFlag" given to each RequestHelper created in performLogin and
        // performSsoLogin.
        super.onDestroy();
        // cancel pending requests
        XFDApplication.getInstance().cancelPendingRequests("loginFlag");
    }

    /**
     * Persists the name and dialect code, makes the locale the JVM default and the base context's
     * resource locale, then rewrites every label. For example, applyLanguage("French", "fr", "3")
     * stores Language=French and phhDialectCd=3, switches resources to fr, and sets the French
     * link's text to English so the next tap goes back.
     */
    private void applyLanguage(String languageName, String languageCode, String dialectCode) {
        selectedLanguage = languageName;
        languageEditor.putString("Language", languageName);
        languageEditor.putString("phhDialectCd", dialectCode);
        languageEditor.commit();
        localeCode = languageCode;
        locale = new Locale(localeCode);
        Locale.setDefault(locale);
        configuration = new Configuration();
        configuration.locale = locale;
        // The resource configuration is updated before the getString calls below, which is why
        // those calls return text in the new language. The six labels in the branches are
        // hard-coded strings rather than resources.
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources()
                .getDisplayMetrics());

        // The names are compared ignoring case against the three fixed names. Any other name
        // leaves the language links and the fuel, repair and SSO labels as they were, while the
        // resource-based labels below are still refreshed.
        if (languageName.equalsIgnoreCase(frenchName)) {
            frenchLangLink.setText(getString(R.string.english));
            spanishLangLink.setText(getString(R.string.espanol));
            fuel.setText("Carburant");
            repair.setText("R\u00e9paration");
            ssoLabel.setText("Utilisez vos informations d'identification d'employeur?");
            ssoLoginLink.setText("Connectez-vous ici");
        } else if (languageName.equalsIgnoreCase(spanishName)) {
            frenchLangLink.setText(getString(R.string.francais));
            spanishLangLink.setText(getString(R.string.english));
            fuel.setText("Gasolinera");
            repair.setText("Talleres");
            ssoLabel.setText("\u00bfUsa sus credenciales de empleador?");
            ssoLoginLink.setText("Entre aqu\u00ed");
        } else if (languageName.equalsIgnoreCase(englishName)) {
            frenchLangLink.setText(getString(R.string.francais));
            spanishLangLink.setText(getString(R.string.espanol));
            fuel.setText("Fuel");
            repair.setText("Repair");
            ssoLabel.setText("Use your employer credentials?");
            ssoLoginLink.setText("Login Here");
        }
        loginTitle.setText(getResources().getString(R.string.login));
        usernameLayout.setHint(getResources().getString(R.string.username));
        passwordLayout.setHint(getResources().getString(R.string.password));
        forgotPasswordLink.setText(getResources().getString(R.string.forgot_pwd));
        forgotUsernameLink.setText(getResources().getString(R.string.forgot_username));
        loginButton.setText(getResources().getString(R.string.login_btn));
        newAccountButton.setText(getResources().getString(R.string.new_account));
    }

    /**
     * Empties both fields, hides the shared error line and turns off both field errors. It runs
     * after leaving for registration, forgot username, forgot password or the account-lock
     * recovery.
     */
    private void clearForm() {
        usernameInput.setText("");
        passwordInput.setText("");
        errorMessageView.setVisibility(View.GONE);
        usernameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
    }

    /**
     * A field that has focus is made non-focusable, which drops its focus; a field without focus
     * is made focusable in touch mode again. On a later call the field that lost focus is
     * restored, so the keyboard is dismissed without the fields becoming permanently unfocusable.
     */
    private void updateInputFocus() {
        if (usernameInput.hasFocus())
            usernameInput.setFocusable(false);
        else
            usernameInput.setFocusableInTouchMode(true);

        if (passwordInput.hasFocus())
            passwordInput.setFocusable(false);
        else
            passwordInput.setFocusableInTouchMode(true);
    }

    /**
     * Only looks views up and stores them. It is called from initLanguage and again from onCreate,
     * and both calls assign the same views.
     */
    private void bindViews() {

        loginTitle = (TextView) findViewById(R.id.activity_login_tv_name);
        errorMessageView = (TextView) findViewById(R.id.tv_error_msg_prompt);
        usernameLayout = (TextInputLayout) findViewById(R.id.activity_login_input_user_name);
        passwordLayout = (TextInputLayout) findViewById(R.id.activity_login_input_password);
        usernameInput = (EditText) findViewById(R.id.activity_login_edt_user_name);
        passwordInput = (EditText) findViewById(R.id.activity_login_edt_password);
        loginButton = (Button) findViewById(R.id.activity_login_btn_login);
        newAccountButton = (Button) findViewById(R.id.activity_login_btn_new_account);
        forgotUsernameLink = (TextView) findViewById(R.id.activity_login_tv_forgot_user_name);
        forgotPasswordLink = (TextView) findViewById(R.id.activity_login_tv_forgot_password);
        frenchLangLink = (TextView) findViewById(R.id.activity_login_tv_french_lang_selection);
        spanishLangLink = (TextView) findViewById(R.id.activity_login_tv_spanish_lang_selection);
        imgfindrepair = (ImageView) findViewById(R.id.imgfindrepair);
        imgfindfuel = (ImageView) findViewById(R.id.imgfindfuel);
        loginrepair = (LinearLayout) findViewById(R.id.loginrepair);
        loginfuel = (LinearLayout) findViewById(R.id.loginfuel);
        fuel = (TextView) findViewById(R.id.txtfuel);
        repair = (TextView) findViewById(R.id.txtrepair);
        ssoLoginLink = (TextView) findViewById(R.id.txtsso_login);
        ssoLabel = (TextView)findViewById(R.id.txtsso);


    }

    /**
     * Both checks always run, so both errors can appear together. The result is true only when
     * neither field is blank according to InputValidator.isNotBlank.
     */
    private boolean validateInputs() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        boolean validationResult = true;
        if (!InputValidator.isNotBlank(username)) {
            NetworkUtils.showError(usernameLayout, usernameInput, getResources()
                    .getString(R.string.error_msg_choose_username));
            validationResult = false;
        }

        if (!InputValidator.isNotBlank(password)) {
            NetworkUtils.showError(passwordLayout, passwordInput, getResources()
                    .getString(R.string.error_msg_choose_password));
            validationResult = false;
        }
        return validationResult;
    }

    /**
     * Headers for the two unauthenticated login requests: JSON content type and the ANDROID device
     * type. buildTncHeaders and buildSafeliteHeaders add auth values on top of the same base.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(contentTypeHeader, jsonContentType);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * The device id comes from DeviceIdSharedPre, and the literal "deviceId" is sent when none is
     * stored. The credentials are taken from the fields at send time. An exception while building
     * is logged, and the object filled so far is returned.
     */
    private JSONObject buildLoginRequest() {
        JSONObject param = new JSONObject();
        SharedPreferences deviceIdPrefs = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
        try {
            param.put("deviceID", deviceIdPrefs.getString("deviceId", "deviceId"));
            param.put("deviceType", "MOBILE");
            param.put("userPwd", passwordInput.getText().toString());
            param.put("realUserName", usernameInput.getText().toString());
            param.put("appName", "ANDROID");
            param.put("appVersion", "4.8.1");
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return param;
    }

    /**
     * A new RequestHelper tagged "loginFlag" replaces apiClient on every attempt. The eligibility
     * and terms-and-conditions requests reuse it later, so they depend on this or performSsoLogin
     * having run first.
     */
    private void performLogin() {

        ProgressDialogHelper.getInstance().show(this);
        apiClient = new RequestHelper("loginFlag");
        try{apiClient.requestJsonObject(1, "https://api.fleet-services.example/v2.0/service/data/security/login", buildLoginRequest(), buildHeaders(),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String success) {
                        // Every callback dismisses the progress dialog first, so it never stays up
                        // after a response.
                        ProgressDialogHelper.getInstance().dismiss();
                        try {
                            JSONObject loginResponse = new JSONObject(success);
                            // internalUser "1" is checked before the status, so such accounts get
                            // the web-user message even when the status is SUCCESS. optString
                            // returns "" for missing keys, so absent fields simply fall through.
                            if (loginResponse.optString("internalUser").equalsIgnoreCase("1")) {
                                NetworkUtils.showMessage(errorMessageView,
                                        getResources().getString(R.string.error_web_user));
                            } else {
                                // Order of checks: the SUCCESS, INVALID USER NAME and FAILURE
                                // statuses, then the passwordExpired and accountDisabled flags,
                                // then the ACCOUNT LOCK status. A response that matches none of
                                // them leaves the screen unchanged apart from the dismissed
                                // dialog.
                                if (loginResponse.optString(statusKey).equalsIgnoreCase("SUCCESS")) {
                                    handleLoginResponse(loginResponse);
                                } else if (loginResponse.optString(statusKey)
                                        .equalsIgnoreCase("INVALID USER NAME")) {
                                    NetworkUtils.showMessage(errorMessageView,
                                            getResources().getString(R.string.error_username_or_password));
                                } else if (loginResponse.optString(statusKey)
                                        .equalsIgnoreCase("FAILURE")) {
                                    String invalidloginCount = loginResponse.optString("invalidLoginCount");
                                    errorMessageView.setVisibility(View.VISIBLE);
                                    // The failure count is shown in front of the message. An
                                    // invalidLoginCount of "3" gives "(3/5)" followed by the error
                                    // text, and a missing count gives "(/5)".
                                    errorMessageView.setText("(" + invalidloginCount + "/5)" + getResources().getString(R.string.error_username_or_password));
                                } else if (loginResponse.optString("passwordExpired").equalsIgnoreCase("true")) {
                                    // The dialog's button opens the change-password screen with
                                    // authExpired "yes" and finishes this activity. The language,
                                    // corpCode and username extras carry whatever those fields
                                    // hold at that moment.
                                    DialogHelper.showSimpleDialog(LoginActivity.this,
                                            getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.error_pwd_expired),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent in = new Intent(LoginActivity.this,
                                                            ChangePasswordActivity.class);
                                                    in.putExtra(languageKey, selectedLanguage);
                                                    in.putExtra(countryKey, country);
                                                    in.putExtra(loginKey, loginId);
                                                    in.putExtra(corpCodeKey, corpCode);
                                                    in.putExtra(usernameKey, usernameInput.getText().toString());
                                                    in.putExtra("authExpired", "yes");
                                                    startActivity(in);
                                                    finish();
                                                }
                                            });
                                } else if (loginResponse.optString("accountDisabled").equalsIgnoreCase(
                                        "true")) {
                                    NetworkUtils.showMessage(errorMessageView, getResources()
                                            .getString(R.string.error_account_disabled));
                                } else if (loginResponse.optString(statusKey).equalsIgnoreCase(
                                        "ACCOUNT LOCK")) {
                                    // After the account-lock dialog the form is cleared and the
                                    // forgot-password screen opens. No language extra is passed
                                    // there, unlike the forgot-password link.
                                    DialogHelper.showSimpleDialog(LoginActivity.this,
                                            getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.ac_lock), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // go to forgot password page
                                                    LoginActivity.this.clearForm();
                                                    Intent in = new Intent(LoginActivity.this, ForgotPasswordUserInfoActivity.class);
                                                    startActivity(in);
                                                }
                                            });
                                }
                            }
                        } catch (JSONException ex) {
                            // A body that isn't valid JSON is only logged; the progress dialog was
                            // already dismissed above.
                            Log.d("onErrorResponse", ex.toString());
                        }

                    }

                    @Override
                    public void onErrorResponse(String error) {
                        ProgressDialogHelper.getInstance().dismiss();
                    }

                    @Override
                    public void onBadResponse() {
                        ProgressDialogHelper.getInstance().dismiss();
                    }
                });
        }catch(JSONException ex){
            Log.d("onErrorResponse", ex.toString());
        }
    }

    /**
     * hasDIBase "false" stops the flow with an error on this screen. Any other value saves the
     * session and user details, reads them back into fields, starts an update check, marks the
     * session logged in, applies the stored language and sends the eligibility request.
     */
    private void handleLoginResponse(JSONObject loginResponse) {
        JSONObject rolesObj = loginResponse.optJSONObject("roles");
        try {
            if (rolesObj.getString("hasDIBase").equalsIgnoreCase(falseValue)) {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(getResources().getString(R.string.error_account_auth));
            } else {

                touchIdEditor.putString("FromTouchIdForTouchButton", "NO");
                touchIdEditor.commit();
                // Both helpers receive the whole response. They run before the reads below, which
                // take sessionToken, userLogin, corpCode and dialectCode out of appPrefs.
                NetworkUtils.saveSessionDetails(loginResponse, getBaseContext());
                NetworkUtils.saveUserDetails(loginResponse, getBaseContext());
                // API level 27 and above uses AesIvCipher, and lower levels use AesKeyCipher. For
                // encrypted entries the preference key is the encrypted form of the plain name,
                // and the value found is then decrypted. corpCode and phhDialectCd are plain
                // entries.
                if (Build.VERSION.SDK_INT >= 27) {
                    sessionToken = AesIvCipher.decryptString("", appPrefs.getString(AesIvCipher.encryptString("", "stToken"), ""));
                    userLogin = AesIvCipher.decryptString("", appPrefs.getString(AesIvCipher.encryptString("", "login"), ""));
                    corpCode = appPrefs.getString("corpCode", "");
                    this.dialectCode = appPrefs.getString("phhDialectCd", "");
                    String name = AesIvCipher.decryptString("", appPrefs.getString(AesIvCipher.encryptString("", "realUserName"), ""));
                    String cliNo = AesIvCipher.decryptString("", appPrefs.getString(AesIvCipher.encryptString("", "cliNo"), ""));
                } else {
                    sessionToken = AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                    userLogin = AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "login"), ""));
                    corpCode = appPrefs.getString("corpCode", "");
                    this.dialectCode = appPrefs.getString("phhDialectCd", "");
                    String name = AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "realUserName"), ""));
                    String cliNo = AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "cliNo"), ""));
                }
                // The callbacks go to this activity, and both of its update callbacks are empty.
                AppUpdateChecker checkAppUpdate = new AppUpdateChecker(getApplicationContext(), sessionListener);
                checkAppUpdate.checkForUpdate();

                sessionManager.setLoggedIn();
                // Sets the locale from the dialect code now stored in appPrefs. selectedLanguage
                // is updated here before navigateAfterLogin passes it to the next screen.
                LoginActivity.this.applyStoredLanguage();
                // Both logins reach navigateAfterLogin through the Safelite eligibility callbacks.
                // Uses apiClient as set by performLogin or performSsoLogin, so it only works after
                // one of them has run.
                LoginActivity.this.checkSafeliteEligibility();
            }
        } catch (JSONException e) {
            // Only the name "hasDIBase" is read with getString, which throws when it is missing.
            // Decryption failures fall to the generic catch and are logged.
            e.printStackTrace();
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }

    }

    /**
     * Chooses the next screen in a fixed order: SSO goes home; a required password change opens
     * the change-password screen; fewer than two security questions opens their setup; a pending
     * terms check calls checkTncPolicy; otherwise home. Example: changePwdInd "false",
     * questionCount "3" and no first launch lead straight to the home screen.
     */
    private void navigateAfterLogin() {
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                // userLogin is decrypted again from appPrefs because the marker lookup below is
                // keyed by it.
                userLogin = AesIvCipher.decryptString("", appPrefs.getString(AesIvCipher.encryptString("", "login"), ""));
            } else {
                userLogin = AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "login"), ""));
            }
        } catch (Exception ex) {
            Log.d("JsonEx:", ex.toString());
        }
        String changePwdInd = appPrefs.getString("changePwdInd", "");
        String questionCount = appPrefs.getString("questionCount", "");
        if (changePwdInd.equalsIgnoreCase("true")) {
            passwordChangeRequired = true;
        }
        SessionState sessionState = new SessionState(LoginActivity.this);
        // Terms are checked only on a first launch, and only when DeviceIdSharedPre has no
        // "showTNC_" key for this login. For a login "user1", an existing "showTNC_user1" key
        // skips the check.
        if (sessionState.isFirstTimeLaunch() == false) {
            LoginActivity.this.tncRequired = false;
        } else {
            if (deviceIdPrefs.contains("showTNC_" + userLogin))
                LoginActivity.this.tncRequired = false;
            else
                LoginActivity.this.tncRequired = true;
        }
        // An SSO sign-in skips the password, security-question and terms checks, marks the first
        // launch done and opens the home screen.
        if(ssoToken!=null){
            sessionState.setFirstTimeLaunch(false);
            Intent intent = new Intent(this, BaseActivity.class);
            startActivity(intent);
            finish();
        }else if (passwordChangeRequired) {
            Intent in = new Intent(LoginActivity.this, ChangePasswordActivity.class);
            in.putExtra(loginKey, loginId);
            in.putExtra(usernameKey, usernameInput.getText().toString());
            in.putExtra("authExpired", "no");
            startActivity(in);
            finish();

        } else if ((Integer.valueOf(questionCount)) < 2) {
            Intent i = new Intent(LoginActivity.this, SecurityQuestionActivity.class);
            i.putExtra("loginflag", true);
            i.putExtra(languageKey, selectedLanguage);
            i.putExtra(corpCodeKey, country);
            i.putExtra(loginKey, loginId);
            i.putExtra(corpCodeKey, corpCode);
            i.putExtra(usernameKey, usernameInput.getText().toString());
            i.putExtra("SybaseUserName", loginId);
            startActivity(i);
            finish();

        } else if (tncRequired) {
            // The terms request needs a network; without one only the error message is shown and
            // the user stays here.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                LoginActivity.this.errorMessageView.setVisibility(View.GONE);
                LoginActivity.this.checkTncPolicy();
            } else
                NetworkUtils.showMessage(LoginActivity.this.errorMessageView, getResources()
                        .getString(R.string.error_check_network));
        } else {
            // The first-launch flag is cleared only on the direct routes home; the
            // security-question, password-change and terms routes leave it as it was.
            sessionState.setFirstTimeLaunch(false);
            Intent i = new Intent(LoginActivity.this, BaseActivity.class);
            startActivity(i);
            finish();

        }
    }

    /**
     * Maps the dialect code stored in appPrefs: "3" gives French, "5" gives Spanish, and anything
     * else, including a missing value, gives English. Unlike applyLanguage it only changes the
     * locale and selectedLanguage; it doesn't relabel views or write preferences.
     */
    private void applyStoredLanguage() {
        String languageCode = appPrefs.getString("phhDialectCd", "");
        if (languageCode.equalsIgnoreCase("3")) {
            localeCode = "fr";
            selectedLanguage = frenchName;
        } else if (languageCode.equalsIgnoreCase("5")) {
            localeCode = "es";
            selectedLanguage = spanishName;
        } else {
            isEnglishSelected = true;
            localeCode = "en";
            selectedLanguage = englishName;
        }
        locale = new Locale(localeCode);
        Locale.setDefault(locale);
        configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources()
                .getDisplayMetrics());
    }

    /**
     * Reuses apiClient from the login call. Status "true" opens the terms screen, "false" goes
     * home, and any other value only dismisses the dialog. Error and bad responses, and any
     * exception while sending, also go home.
     */
    private void checkTncPolicy() {
        try {
            ProgressDialogHelper.getInstance().show(this);
            // buildTncPayload is evaluated here before the request is sent, so country already
            // holds its derived value when the success callback puts it in the intent.
            apiClient.requestString(1, "https://api.fleet-services.example/v2.0/service/data/personalize/TNCPolicy", buildTncPayload(),
                    buildTncHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String success) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject response = new JSONObject(success);
                                // getString throws when "Status" is missing, which lands in the
                                // catch below and only dismisses the dialog.
                                String status = response.getString("Status");
                                if (status.equals("true")) {
                                    Intent intent = new Intent(LoginActivity.this, TermsAndConditionActivity.class);
                                    intent.putExtra(countryKey, country);
                                    intent.putExtra(loginKey, loginId);
                                    intent.putExtra(corpCodeKey, corpCode);
                                    intent.putExtra(languageKey, selectedLanguage);
                                    intent.putExtra(usernameKey, usernameInput.getText().toString());
                                    startActivity(intent);
                                    finish();

                                } else if (status.equals(falseValue)) {
                                    goToHome();
                                }
                            } catch (JSONException e) {
                                ProgressDialogHelper.getInstance().dismiss();
                            }
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            handleTncFailure();
                        }

                        @Override
                        public void onBadResponse() {
                            handleTncFailure();
                        }
                    });
        } catch (Exception e) {
            ProgressDialogHelper.getInstance().dismiss();
            goToHome();
        }
    }

    /**
     * A failed terms request is treated the same as "no terms needed": the progress dialog closes
     * and the home screen opens.
     */
    private void handleTncFailure() {
        ProgressDialogHelper.getInstance().dismiss();
        goToHome();
    }

    /**
     * X-AUTH-ST carries the session token read in handleLoginResponse; it is the empty initial
     * value if that read failed.
     */
    private HashMap<String, String> buildTncHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(contentTypeHeader, jsonContentType);
        headers.put("X-AUTH-ST", sessionToken);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * Derives the country from corpCode and dialectCode and stores it in this.country as a side
     * effect. "MX" is always Mexico; for "CA", "FA" or any other code, dialect "5" gives Mexico.
     * Otherwise "FA" gives US and the rest give Canada. Example: "FA" with "3" gives US, and "FA"
     * with "5" gives Mexico.
     */
    private JSONObject buildTncPayload() {
        if (corpCode.equalsIgnoreCase("CA")) {
            if (dialectCode.equalsIgnoreCase("5"))
                this.country = mexicoCountry;
            else
                this.country = "Canada";
        } else if (corpCode.equalsIgnoreCase("FA")) {
            if (dialectCode.equalsIgnoreCase("5"))
                this.country = mexicoCountry;
            else
                this.country = "US";
        } else if (corpCode.equalsIgnoreCase("MX"))
            this.country = mexicoCountry;
        else {
            if (dialectCode.equalsIgnoreCase("5"))
                this.country = mexicoCountry;
            else
                this.country = "Canada";
        }
        JSONObject param = new JSONObject();
        try {
            param.put(countryKey, country);
            param.put(loginKey, userLogin);
            param.put(corpCodeKey, corpCode);
            param.put("application_Type", "Native");
            param.put(languageKey, selectedLanguage);
            param.put("loginFlag", "true");
            param.put("docType", "TNC");
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
        return param;
    }

    /**
     * Opens the home screen with FLAG_ACTIVITY_CLEAR_TOP and an EXIT extra set to true, then
     * finishes this activity.
     */
    private void goToHome() {
        Intent intent = new Intent(LoginActivity.this, BaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }


    /**
     * Reads the long-term token, session token and login from appPrefs on each call, with the same
     * API-level choice of cipher as handleLoginResponse. If a decryption throws, the later puts
     * are skipped, so the map may hold only Content-Type and the values added before the failure.
     */
    private HashMap<String, String> buildSafeliteHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(contentTypeHeader, jsonContentType);

        try {
            if (Build.VERSION.SDK_INT >= 27) {
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", appPrefs.getString(AesIvCipher.encryptString("", "ltToken"), "")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("", appPrefs.getString(AesIvCipher.encryptString("", "stToken"), "")));
                headers.put("X-USER", AesIvCipher.decryptString("", appPrefs.getString(AesIvCipher.encryptString("", "login"), "")));
            } else {
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                headers.put("X-USER", AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "login"), "")));
            }
            headers.put("X-DEVICETYPE", "ANDROID");

        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return headers;
    }

    /**
     * bkdn, clientNo and corpCode are plain preference entries and default to their own key names
     * when missing; psnId is decrypted. An exception is logged, and the object filled so far is
     * returned.
     */
    private JSONObject buildSafelitePayload() {
        JSONObject param = new JSONObject();
        try {
            param.put("bkdn", appPrefs.getString("bkdn", "bkdn"));
            if (Build.VERSION.SDK_INT >= 27) {
                param.put("psnId", AesIvCipher.decryptString("", appPrefs.getString(AesIvCipher.encryptString("", "psnID"), "")));
            } else {
                param.put("psnId", AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "")));
            }
            param.put("clientNo", appPrefs.getString("clientNumber", "clientNumber"));
            param.put("corpCode", appPrefs.getString("corpCode", "corpCode"));
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }

        return param;
    }

    @Override
    public void onUpdateReceived(String updateMandatoryStatus) {

    }

    @Override
    public void onUpdateFailed() {
    }

    /**
     * Only an eligibility of "true" is written to appPrefs; any other value leaves the stored flag
     * as it was. Success and error responses both continue to navigateAfterLogin, while a bad
     * response only dismisses the dialog and logs.
     */
    public void checkSafeliteEligibility() {
        ProgressDialogHelper.getInstance().show(this);
        try {
            apiClient.requestJsonObject(1, "https://api.fleet-services.example/v2.0/service/data/location/checkSafeliteEligibility", buildSafelitePayload(), buildSafeliteHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String success) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject safeliteResponse = new JSONObject(success);

                                // getString throws when the eligibility field is missing; the
                                // catch below logs it and navigateAfterLogin is not called.
                                if (safeliteResponse.getString("safeliteEligibility").equalsIgnoreCase("true")) {
                                    SharedPreferences.Editor editor = LoginActivity.this.appPrefs.edit();
                                    editor.putString("isSafeLiteElgible", safeliteResponse.getString("safeliteEligibility"));
                                    editor.commit();
                                }
                                LoginActivity.this.navigateAfterLogin();


                            } catch (JSONException ex) {
                                Log.d("JsonEx:", ex.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            Log.d("onErrorResponse", error);
                            LoginActivity.this.navigateAfterLogin();
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                            Log.d("onErrorResponse", "badResponse");
                        }
                    });
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
            ProgressDialogHelper.getInstance().dismiss();
        }
    }


    /**
     * Maps a stored dialect code to a language and sets the labels. It then hands off to
     * applyLanguage, which persists the choice and sets the same labels again. The English branch
     * rewrites languageCode to "1", so a missing or unknown code is saved as "1".
     */
    private void applyLanguageFromCode(String languageCode) {
        if (languageCode.equalsIgnoreCase("3")) {
            localeCode = "fr";
            selectedLanguage = frenchName;
            isFrenchSelected = true;
            languageIndex = 1;
            this.frenchLangLink.setText(getResources().getString(R.string.english));
            this.spanishLangLink.setText(getResources().getString(R.string.espanol));
            fuel.setText("Carburant");
            repair.setText("R\u00e9paration");
            ssoLabel.setText("Utilisez vos informations d'identification d'employeur?");
            ssoLoginLink.setText("Connectez-vous ici");
        } else if (languageCode.equalsIgnoreCase("5")) {
            localeCode = "es";
            selectedLanguage = spanishName;
            isSpanishSelected = true;
            this.frenchLangLink.setText(getResources().getString(R.string.francais));
            this.spanishLangLink.setText(getResources().getString(R.string.english));
            languageIndex = 2;
            fuel.setText("Gasolinera");
            repair.setText("Talleres");
            ssoLabel.setText("\u00bfUsa sus credenciales de empleador?");
            ssoLoginLink.setText("Entre aqu\u00ed");
        } else {
            isEnglishSelected = true;
            localeCode = "en";
            selectedLanguage = englishName;
            this.frenchLangLink.setText(getResources().getString(R.string.francais));
            this.spanishLangLink.setText(getResources().getString(R.string.espanol));
            languageIndex = 0;
            languageCode = "1";
            fuel.setText("Fuel");
            repair.setText("Repair");
            ssoLabel.setText("Use your employer credentials?");
            ssoLoginLink.setText("Login Here");
        }
        applyLanguage(selectedLanguage, localeCode, languageCode);

    }


    /**
     * Same shape as buildLoginRequest, but the SSO token field takes the place of the username and
     * password. The device id falls back to the literal "deviceId".
     */
    private JSONObject buildSsoRequest() {
        JSONObject param = new JSONObject();
        SharedPreferences deviceIdPrefs = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
        try {
            param.put("deviceID", deviceIdPrefs.getString("deviceId", "deviceId"));
            param.put("deviceType", "MOBILE");
            param.put("ssoToken", ssoToken);
            param.put("appName", "ANDROID");
            param.put("appVersion", "4.8.1");
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return param;
    }

    /**
     * The parameter shadows the field of the same name; buildSsoRequest reads the field, which
     * onCreate has already set to the same value. Like performLogin, it replaces apiClient with a
     * new "loginFlag" helper.
     */
    private void performSsoLogin(String ssoToken) {

        ProgressDialogHelper.getInstance().show(this);
        apiClient = new RequestHelper("loginFlag");
        try{apiClient.requestJsonObject(1, "https://api.fleet-services.example/v2.0/service/data/security/ssoLogin", buildSsoRequest(), buildHeaders(),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String success) {
                        // the response carries session tokens, so its body is not logged
                        Log.d("ssoLogin", "response received");
                        ProgressDialogHelper.getInstance().dismiss();
                        try {
                            JSONObject loginResponse = new JSONObject(success);
                            // A clientEligible value of "false" is checked before everything else
                            // and shows the SSO dialog instead of any login message. After that
                            // the checks follow the same order as performLogin.
                            if (loginResponse.optString("clientEligible").equalsIgnoreCase("false")) {
                                showSsoDialog();
                            } else if (loginResponse.optString("internalUser").equalsIgnoreCase("1")) {
                                NetworkUtils.showMessage(errorMessageView,
                                        getResources().getString(R.string.error_web_user));
                            } else {
                                if (loginResponse.optString(statusKey).equalsIgnoreCase("SUCCESS")) {
                                    handleLoginResponse(loginResponse);
                                } else if (loginResponse.optString(statusKey)
                                        .equalsIgnoreCase("INVALID USER NAME")) {
                                    NetworkUtils.showMessage(errorMessageView,
                                            getResources().getString(R.string.error_username_or_password));
                                } else if (loginResponse.optString(statusKey)
                                        .equalsIgnoreCase("FAILURE")) {
                                    String invalidloginCount = loginResponse.optString("invalidLoginCount");
                                    errorMessageView.setVisibility(View.VISIBLE);
                                    errorMessageView.setText("(" + invalidloginCount + "/5)" + getResources().getString(R.string.error_username_or_password));
                                } else if (loginResponse.optString("passwordExpired").equalsIgnoreCase("true")) {
                                    DialogHelper.showSimpleDialog(LoginActivity.this,
                                            getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.error_pwd_expired),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent in = new Intent(LoginActivity.this,
                                                            ChangePasswordActivity.class);
                                                    in.putExtra(languageKey, selectedLanguage);
                                                    in.putExtra(countryKey, country);
                                                    in.putExtra(loginKey, loginId);
                                                    in.putExtra(corpCodeKey, corpCode);
                                                    in.putExtra(usernameKey, usernameInput.getText().toString());
                                                    in.putExtra("authExpired", "yes");
                                                    startActivity(in);
                                                    finish();
                                                }
                                            });
                                } else if (loginResponse.optString("accountDisabled").equalsIgnoreCase(
                                        "true")) {
                                    NetworkUtils.showMessage(errorMessageView, getResources()
                                            .getString(R.string.error_account_disabled));
                                } else if (loginResponse.optString(statusKey).equalsIgnoreCase(
                                        "ACCOUNT LOCK")) {
                                    DialogHelper.showSimpleDialog(LoginActivity.this,
                                            getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.ac_lock), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // go to forgot password page
                                                    LoginActivity.this.clearForm();
                                                    Intent in = new Intent(LoginActivity.this, ForgotPasswordUserInfoActivity.class);
                                                    startActivity(in);
                                                }
                                            });
                                }
                            }
                        } catch (JSONException ex) {
                            Log.d("onErrorResponse", ex.toString());
                        }

                    }

                    @Override
                    public void onErrorResponse(String error) {
                        Log.d("ssoLogin", error);
                        ProgressDialogHelper.getInstance().dismiss();
                    }

                    @Override
                    public void onBadResponse() {
                        Log.d("ssoLogin", "bad Response");
                        ProgressDialogHelper.getInstance().dismiss();
                    }
                });
        }catch(JSONException ex){
            Log.d("onErrorResponse", ex.toString());
            Log.d("ssoLogin", ex.toString());
        }
    }

    /**
     * Builds a non-cancelable dialog from custom_popup_sso, so its button is the only way to close
     * it.
     */
    public void showSsoDialog() {
        //instantiate custom dialog
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_popup_sso);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_boarder);
        Button button = (Button) dialog.findViewById(R.id.btn_submitmsg);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a token present, the button opens a browser page whose address ends with
                // the token, then closes the dialog. Without a token it only closes the dialog.
                if(ssoToken!=null) {

                    String url = "https://driver.fleet-services.example/web/driver/index.html#loginModule/iosSSOForgerock="+ssoToken;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }

                dialog.dismiss();

            }
        });
        //now that the dialog is set up, it's time to show it
        dialog.show();
    }

}
