/*
 * Lets a returning user sign in again, either with a password or with a fingerprint, inside a
 * non-cancelable dialog. onCreateView decrypts the stored login name, long-term token, display
 * name and short-term token from shared preferences, using a cipher helper chosen by API level,
 * and then wires the buttons. onResume reads a stored flag to pick between the fingerprint dialog
 * and the password form. The fingerprint path builds an AndroidKeyStore AES key and a Cipher for
 * FingerprintAuthCallback; its success callback sets fingerprintAuthenticated and calls
 * attemptLogin, which posts a payload that depends on that flag. The JSON status in the response
 * then chooses the follow-up, and pending "touchId" requests are cancelled on dismiss and destroy.
 */
package obronor.elementfleet.tech.obronor.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.AppUpdateChecker;
import obronor.elementfleet.tech.obronor.application.AppUpdateListener;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Acts as its own FingerprintResultListener for FingerprintAuthCallback and its own
 * AppUpdateListener for AppUpdateChecker; the host is told of the outcome through the separate
 * listener field, while this class's own TouchIdListener methods only log.
 */
public class TouchIdLoginFragment extends DialogFragment implements AppUpdateListener, FingerprintResultListener, TouchIdListener {

    /**
     * Replaced on each attemptLogin with a helper tagged "touchId", the same tag that onDestroy
     * and onDismiss cancel.
     */
    RequestHelper apiRequest;
    NetworkUtils userSession;
    /**
     * Fetched in onCreateView; keyguardManager decides whether fingerprint sign-in is offered at
     * all, and fingerprintManager drives the hardware, permission and enrollment checks.
     */
    KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    /**
     * Built once in onCreateView and reused for the whole life of the fragment;
     * showFingerprintDialog swaps in a freshly inflated content view each time it runs.
     */
    android.support.v7.app.AlertDialog.Builder dialogBuilder;
    android.support.v7.app.AlertDialog fingerprintDialog;

    /**
     * Listener
     */
    private TouchIdListener listener;
    /**
     * Set by initCipher and wrapped in the CryptoObject that the fingerprint callback
     * authenticates with.
     */
    private Cipher cipher;
    /**
     * Obtained in createKey and loaded again in initCipher before the key is read back.
     */
    private KeyStore keyStore;
    /**
     * A single error line shared by empty-password validation, the network check and every login
     * failure message.
     */
    private TextView errorMessageView;

    private String statusKey = "status";
    /**
     * Set to true when the user opens forgot-password, so the next showFingerprintDialog, called
     * from onResume on return, shows the password form and closes the dialog instead of opening
     * it.
     */
    private boolean fromForgotPassword = false;
    private SharedPreferences prefs;
    private Button loginButton;
    private Button cancelButton;
    private EditText passwordField;
    private ImageView fingerprintIcon;
    /**
     * Filled in onCreateView from decrypted preferences; if decryption throws partway through, the
     * fields not yet assigned stay null.
     */
    private String loginUserName, loginToken, realUserName, shortTermToken;
    private TextView forgotPasswordView;
    /**
     * Used as intent extra names when starting the forgot-password and change-password screens.
     */
    private String languageKey = "language";
    private String loginKey = "login";
    private String countryKey = "country";
    private String corpCodeKey = "corpCd";
    private String usernameKey = "username";

    /**
     * Creates the fragment with the given listener
     *
     * @param listener -
     * @return fragment
     */
    public static TouchIdLoginFragment newInstance(TouchIdListener listener) {
        // A fragment that the framework recreates goes through the no-argument constructor, so
        // listener is null there; every use of listener in this class checks for null first.
        TouchIdLoginFragment fragment = new TouchIdLoginFragment();
        fragment.listener = listener;

        return fragment;
    }

    /**
     * Applies the dialog theme
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 keeps the normal dialog frame while applying DialogTheme.
        setStyle(0, R.style.DialogTheme);
    }

    /**
     * Created once in onCreateView; the forgot-password click and onLoginSuccess write flags
     * through it with a synchronous commit.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * Called when fragment created in the Activity
     *
     * @param inflater           -
     * @param container          -
     * @param savedInstanceState -
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Layout
        LayoutInflater inflate = getActivity().getLayoutInflater();
        View rootView = inflate.inflate(
                R.layout.activity_short_term_token_expired, container, false);
        keyguardManager = (KeyguardManager) getActivity().getSystemService(
                Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getActivity().getSystemService(
                Context.FINGERPRINT_SERVICE);
        // The four stored credentials, touchIdFlag, deviceId and the stored token field in the
        // payload all come from this one private preferences file.
        prefs = this.getActivity().getBaseContext()
                .getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // Passed to AppUpdateChecker after a successful login.
        sessionListener = this;

        //GET DATA
        try {
            // API 27 and above use AesIvCipher, older levels use AesKeyCipher. The preference keys
            // are themselves stored encrypted, so each lookup encrypts the plain key name to find
            // the entry. A missing entry yields the plain name as the default, and that default is
            // then passed to decryptString.
            if (Build.VERSION.SDK_INT >= 27) {
                loginUserName = AesIvCipher.decryptString("",
                        prefs.getString(AesIvCipher.encryptString("", "login"), "login"));
                loginToken = AesIvCipher.decryptString("",
                        prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken"));
                realUserName = AesIvCipher.decryptString("",
                        prefs.getString(AesIvCipher.encryptString("", "realUserName"), "realUserName"));
                shortTermToken = AesIvCipher.decryptString("",
                        prefs.getString(AesIvCipher.encryptString("", "shortTokenTouchId"), "shortTokenTouchId"));
            } else {
                loginUserName = AesKeyCipher.decryptString("AES",
                        prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
                loginToken = AesKeyCipher.decryptString("AES",
                        prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken"));
                realUserName = AesKeyCipher.decryptString("AES",
                        prefs.getString(AesKeyCipher.encryptString("AES", "realUserName"), "realUserName"));
                shortTermToken = AesKeyCipher.decryptString("AES",
                        prefs.getString(AesKeyCipher.encryptString("AES", "shortTokenTouchId"), "shortTokenTouchId"));
            }

        } catch (Exception ex) {
            // Any decryption error is only logged, and the view is still built with whatever
            // fields were assigned before the failure.
            Log.d("DecryptionEx:", ex.toString());
        }

        //CREATE REFERENCES
        passwordField = (EditText) rootView
                .findViewById(R.id.activity_touch_id_edt_password);
        loginButton = (Button) rootView.findViewById(R.id.activity_touch_id_btn_login);
        cancelButton = (Button) rootView.findViewById(R.id.activity_touch_id_btn_cancel);
        forgotPasswordView = (TextView) rootView
                .findViewById(R.id.activity_touch_id_forgot_password);
        TextView realUserNameTextView = (TextView) rootView.findViewById(R.id.activity_short_term_token_hello_username);
        errorMessageView=(TextView)rootView.findViewById(R.id.tv_error_msg_prompt);

        String letter = getResources().getString(R.string.hello);
        // The greeting is the localized hello string, a space and realUserName, so a failed
        // decryption shows the word "null" after the greeting.
        realUserNameTextView.setText(letter + " " + realUserName);

        fingerprintIcon = (ImageView) rootView.findViewById(R.id.ic_touchid_fingerprint);
        fingerprintLogoLayout=(LinearLayout)rootView.findViewById(R.id.ll_fingerprint_fingerprintlogo_layout);
        fingerprintMainLayout=(LinearLayout)rootView.findViewById(R.id.ll_fingerprint_main_layout);
        prefsEditor = prefs.edit();
        // Must run after every findViewById above, because the listeners reference those views.
        bindListeners();
        // Created but not shown here; with setCancelable(false), back presses and outside taps
        // leave it open, so it closes only through its cancel button, the login outcomes or
        // showPasswordLogin.
        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        dialogBuilder.setCancelable(false);
        fingerprintDialog = dialogBuilder.create();
        return rootView;
    }

    /**
     * Attaches listener binders
     */

    private void bindListeners() {
        // Tapping the fingerprint logo reruns the whole hardware, permission, enrollment and key
        // setup sequence.
        fingerprintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                   showFingerprintDialog();
            }
        });

        // Reports failure to the host before dismissing; onDismiss then clears the listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any earlier message so that only the result of this press is shown.
                errorMessageView.setVisibility(View.GONE);
                // The network check comes first, so an offline device gets the network message
                // even when the password is empty.
                if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    // Comparing with "" ignoring case is just an emptiness test. Removing
                    // focusability hides the cursor and keyboard, and the touch listener below
                    // turns focus back on.
                    if (passwordField.getText().toString().equalsIgnoreCase("")) {
                        passwordField.setFocusable(false);
                        errorMessageView.setVisibility(View.VISIBLE);
                        errorMessageView.setText(R.string.error_msg_choose_password);
                    } else if (!passwordField.getText().toString().equalsIgnoreCase("")) {
                        // The payload type depends on fingerprintAuthenticated, which stays false
                        // unless a fingerprint success set it and no login failure has cleared it
                        // since.
                        attemptLogin();
                    }
                } else {
                    errorMessageView.setVisibility(View.VISIBLE);
                    errorMessageView.setText(R.string.error_check_network);
                }

            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the return trip through onResume show the password form rather than
                // reopening the fingerprint dialog.
                fromForgotPassword = true;
                Intent intent = new Intent(getActivity(), ForgotPasswordUserInfoActivity.class);
                // The language extra is always "English" regardless of the device locale.
                intent.putExtra(languageKey, "English");
                // commit writes the flag synchronously, so it is stored before the next activity
                // starts and reads it.
                prefsEditor.putString("FromTouchIdForgotAuth", "YES");
                prefsEditor.commit();
                startActivity(intent);
            }

        });

        passwordField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText handle the touch normally after focus is
                // restored and the error is hidden.
                errorMessageView.setVisibility(View.GONE);
                passwordField.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    /**
     * The main layout holds the password form and the logo layout holds the fingerprint icon; the
     * fingerprint paths toggle their visibility.
     */
    private LinearLayout fingerprintMainLayout,fingerprintLogoLayout;
    /**
     * Handles open fingerprint dialog
     * if phone is fingerprint empowered
     */
    private void showFingerprintDialog() {
        // Coming back from forgot-password shows the password form and keeps the dialog closed;
        // otherwise the form is hidden behind the shown dialog.
        if(fromForgotPassword) {
            fingerprintMainLayout.setVisibility(View.VISIBLE);
            fingerprintDialog.dismiss();
        } else {
            fingerprintMainLayout.setVisibility(View.GONE);
            fingerprintDialog.show();
            fromForgotPassword=false;
        }

        // Inflating a new view on every call resets the status text, icon and cancel listener from
        // any earlier attempt.
        View customView= LayoutInflater.from(getActivity()).inflate(R.layout.fingerprint_dialog,null);
        fingerprintDialog.getWindow().setContentView(customView);
        fingerprintDialog.setTitle(getString(R.string.action_sign_in_short));
        Button cancelButton = (Button) customView.findViewById(R.id.btn_fingerprint_dialog_cancel);
        final TextView fingerErrorText = (TextView) customView.findViewById(R.id.fingerprint_status);
        final ImageView fingerprintIcon = (ImageView)customView.findViewById(R.id.fingerprint_icon);
        // Passed on to FingerprintAuthCallback so it can update this dialog's views during
        // authentication.
        final View view=customView;

        // Cancelling the dialog brings back the password form, so the user can still sign in.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerprintMainLayout.setVisibility(View.VISIBLE);
                fingerprintDialog.dismiss();
            }
        });

            // Checks run in order: hardware, then permission, then enrolled fingerprints, then
            // listening. When fingerprintManager is null, this first branch is skipped and the
            // permission check runs next.
            if(fingerprintManager!=null &&!fingerprintManager.isHardwareDetected()) {
                showPasswordLogin();
            } else if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                // Without USE_FINGERPRINT, the dialog stays open showing the warning text and
                // error icon, and no listening starts.
                fingerprintIcon.startAnimation(new FlipAnimation(fingerprintIcon, fingerprintIcon));
                fingerErrorText.setText(getResources().getString(R.string.fingerprint_permisiton_not_unabled));
                fingerErrorText.setTextColor(fingerErrorText.getResources().getColor(R.color.warning_color, null));
                fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
            } else {
                // Exceptions from the enrollment check and from key and cipher setup are only
                // logged, which leaves the dialog in whatever state it reached.
                try {
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        fingerprintIcon.startAnimation(new FlipAnimation(fingerprintIcon, fingerprintIcon));
                        fingerErrorText.setText(getResources().getString(R.string.register_atleast_one_fingerprint));
                        fingerErrorText.setTextColor(fingerErrorText.getResources().getColor(R.color.warning_color, null));
                        fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
                    } else {
                        startFingerprintListening(fingerErrorText, fingerprintIcon, view);
                    }
                } catch (Exception e) {
                    Log.e("FingurePrintException","FingurePrintException");
                }
            }
    }

    private void startFingerprintListening(TextView fingerErrorText,ImageView fingerprintIcon,View fingerDialogView) {
        // Without a secure lock screen, both the dialog and the two layouts are hidden.
        if (!keyguardManager.isKeyguardSecure()) {
            // No secure lock screen: hide the fingerprint UI
            if(fingerprintDialog.isShowing()){
                fingerprintDialog.dismiss();
            }
            fingerprintMainLayout.setVisibility(View.GONE);
            fingerprintLogoLayout.setVisibility(View.GONE);
        } else {
            // Resets the dialog from any earlier error state to the hint text, hint color and
            // normal icon.
            fingerErrorText.setTextColor(fingerErrorText.getResources().getColor(R.color.hint_color, null));
            fingerErrorText.setText(fingerErrorText.getResources().getString(R.string.fingerprint_hint));
            fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
            fingerprintIcon.startAnimation(
                    new FlipAnimation(fingerprintIcon,fingerprintIcon));
            // The key is generated again under the same alias on every attempt, before initCipher
            // reads it back.
            createKey();
            // When the cipher fails to initialize, the dialog keeps showing the hint, but nothing
            // is listening for a finger.
            if (initCipher()) {
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                FingerprintAuthCallback helper = new FingerprintAuthCallback(getContext(), this);
                helper.authenticate(fingerprintManager, cryptoObject, fingerDialogView);
                // This reads the helper's state right after authentication starts;
                // onFingerprintSuccess sets the flag to true separately when a finger is accepted.
                fingerprintAuthenticated=helper.isAuthenticated();
            }
        }
    }

    /**
     * Selects the login payload and the failure message; showLoginFailure resets it to false.
     */
    boolean fingerprintAuthenticated=false;

    AppUpdateListener sessionListener;
    /**
     * Used when no fingerprint hardware is detected: closes the dialog, shows the password form
     * and hides the fingerprint logo.
     */
    private void showPasswordLogin(){
        if(fingerprintDialog!=null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
        }
        fingerprintMainLayout.setVisibility(View.VISIBLE);
        fingerprintLogoLayout.setVisibility(View.GONE);

    }

    /**
     * Depending on the shared preference set either shows fingerprint dialog
     * on by default shows password prompt
     */
    @Override
    public void onResume() {

        if(prefs!=null) {
            // The flag is stored as a string; a missing entry returns the default "touchIdFlag",
            // which does not equal "true", so the password form is shown.
            String fragmentValue = prefs.getString("touchIdFlag", "touchIdFlag");
            if (fragmentValue.equalsIgnoreCase("true")) {
                showFingerprintDialog();
            } else {
                fingerprintMainLayout.setVisibility(View.VISIBLE);
                fingerprintLogoLayout.setVisibility(View.GONE);
            }
        }
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference keeps later callbacks from reaching a detached activity.
        listener = null;
    }

    /**
     * Builds headers for Login request
     *
     * @return HashMap
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-Type", "application/json");
        // The decrypted long-term token goes in a header, while the body carries the user identity
        // and either a password or a fingerprint token.
        headers.put("X-AUTH-LT", loginToken);
        headers.put("X-DEVICETYPE", "ANDROID");

        return headers;
    }

    /**
     * Builds Login request Payload
     *
     * @return JSON payload
     */
    private JSONObject buildLoginPayload() {
        JSONObject payload = new JSONObject();

        try {
            // Falls back to the literal "deviceId" when no device id has been stored.
            String deviceId = prefs.getString("deviceId", "deviceId");
            // The fingerprint payload sends touchPadValidation, the short-term token and a stored
            // token instead of userPwd; both variants share deviceID, deviceType, userName and
            // realUserName.
            if(fingerprintAuthenticated){
                payload.put("deviceID", deviceId);
                payload.put("deviceType", "MOBILE");
                payload.put("touchPadValidation", "true");
                payload.put("userName",loginUserName);
                payload.put("realUserName",realUserName);
                payload.put("stToken",shortTermToken);
                payload.put("forgeRockToken",prefs.getString("forgeRockToken",""));
            }else{
                payload.put("deviceID", deviceId);
                payload.put("deviceType", "MOBILE");
                payload.put("userPwd", passwordField.getText().toString());
                payload.put("realUserName", realUserName);
                payload.put("userName",loginUserName);
            }
            payload.put("appName", "ANDROID");
            payload.put("appVersion", "4.8.1");

        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }

        return payload;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any in-flight login tagged "touchId", so its callbacks do not run against a
        // destroyed fragment.
        XFDApplication.getInstance().cancelPendingRequests("touchId");
    }

    /**
     * Used to perform Login
     */
    private void attemptLogin() {
        // The success callback dismisses this first, and both error callbacks dismiss it through
        // onLoginError.
        ProgressDialogHelper.getInstance().show(getActivity());
        apiRequest = new RequestHelper("touchId");

        try {

            // 1 = POST
            apiRequest.requestJsonObject(1,
                    "https://api.driverapp.example/v2.0/service/data/security/login",
                    buildLoginPayload(),
                    buildHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String message) {
                            // Hide dialog backdrop

                            ProgressDialogHelper.getInstance().dismiss();

                            try {

                                // A body that is not valid JSON throws here and is treated as a
                                // login failure.
                                JSONObject decodedMessage = new JSONObject(message);

                                // Order matters: SUCCESS first, then passwordExpired regardless of
                                // status, then FAILURE, then ACCOUNT LOCK. For example,
                                // {"status":"FAILURE","passwordExpired":"true"} opens the
                                // expired-password dialog. Any other status leaves the screen
                                // unchanged apart from the progress dialog closing.
                                if (decodedMessage.optString(statusKey).equalsIgnoreCase("SUCCESS")) {
                                    onLoginSuccess(decodedMessage);
                                } else if (decodedMessage.optString("passwordExpired").equalsIgnoreCase("true")) {

                                    DialogHelper.showSimpleDialog(getActivity(), getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.error_pwd_expired), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Hands the login and real user names to the
                                                    // change-password screen, then finishes the host
                                                    // activity so the user cannot return to this expired
                                                    // session.
                                                    Intent changePasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
                                                    changePasswordIntent.putExtra(loginKey, loginUserName);
                                                    changePasswordIntent.putExtra(usernameKey, realUserName);
                                                    changePasswordIntent.putExtra("authExpired", "yes");
                                                    startActivity(changePasswordIntent);
                                                    getActivity().finish();
                                                }
                                            });

                                } else if (decodedMessage.optString(statusKey).equalsIgnoreCase("FAILURE")) {
                                    showLoginFailure();
                                } else if (decodedMessage.optString(statusKey).equalsIgnoreCase("ACCOUNT LOCK")) {

                                    DialogHelper.showSimpleDialog(getActivity(), getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.ac_lock), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Closes the alert and the fingerprint dialog but
                                                    // leaves the password form on screen.
                                                    dialog.dismiss();
                                                    fingerprintDialog.dismiss();
                                                }
                                            });
                                }
                            } catch (JSONException ex) {
                                showLoginFailure();
                            }
                        }

                        // Error and bad-response callbacks both end up in the same failure
                        // handling.
                        @Override
                        public void onErrorResponse(String message) {
                            // Hide dialog backdrop
                            onLoginError();
                        }

                        @Override
                        public void onBadResponse() {
                            // Hide dialog backdrop
                            onLoginError();
                        }
                    });

        } catch (JSONException ex) {

            // The progress dialog is not dismissed on this path; only the failure text is shown.
            Log.d("payload","payload exception");
            showLoginFailure();
        }
    }

    /**
     * Used to handle login error
     * when the API call failed
     */
    private void onLoginError() {
        ProgressDialogHelper.getInstance().dismiss();
        showLoginFailure();
    }

    /**
     * Handle dialog cancel by user
     */
    private void onCancel() {
        // The host hears of a user cancel only while it is still attached.
        if (listener != null) {
            listener.onTouchIdFailure();
        }

        dismiss();
    }

    /**
     * Used to handle login success
     *
     * @param response -
     */
    private void onLoginSuccess(JSONObject response) {
        // Records for other screens that this session began through this fingerprint/password
        // dialog.
        prefsEditor.putString("FromTouchIdForTouchButton", "YES");
        prefsEditor.commit();
        // User and session data from the response are stored before the host is told of success.
        NetworkUtils.saveUserDetails(response,getContext());
        NetworkUtils.saveSessionDetails(response,getContext());
        fingerprintDialog.dismiss();
        // Success is reported and the fragment dismissed only when a listener is present; the
        // update check runs either way.
        if (listener != null) {
            listener.onTouchIdSuccess();

            dismiss();
        }
        // Both AppUpdateListener callbacks here are empty, so the checker's result is not acted on
        // in this class.
        AppUpdateChecker  appUpdateChecker = new AppUpdateChecker(getActivity(),sessionListener);
        appUpdateChecker.checkForUpdate();
    }

    /**
     * Ensures fragment has been properly disposed
     *
     * @param dialog -
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener = null;
        // Dismissal clears the listener and cancels in-flight requests, which mirrors the cleanup
        // in onDestroy and onDetach.
        XFDApplication.getInstance().cancelPendingRequests("touchId");
    }

    /**
     * Displays login failure message
     */

    private void showLoginFailure() {
        // After a fingerprint attempt, the message moves to the password form and the dialog
        // closes. Clearing the flag makes the next login button press send the password payload.
        if(fingerprintAuthenticated) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getResources().getString(R.string.fingerprint_login_failure));
            fingerprintMainLayout.setVisibility(View.VISIBLE);
            fingerprintDialog.dismiss();
            fingerprintAuthenticated = false;
        } else {
            fingerprintAuthenticated=false;
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getResources().getString(R.string.error_username_or_password));
        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated wita fingerprint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {
        // Obtain a reference to a Keystore using the standard Android keystore container identifier ("AndroidKeystore")
        try {
            // Keystore errors here are only logged; a null keyStore then fails later at load.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception ex) {
            Log.d("runtime: ", ex.toString());
        }

        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
            Log.d("runtime: ", ex.toString());
        }

        try {
            //Initialize and generate a KeyGenerator instance with AES algorithm
            keyStore.load(null);
            // The alias is shared with initCipher. Because user authentication is required, the
            // key works only through a CryptoObject after a fingerprint match, and the CBC and
            // PKCS7 settings must match the transformation used in initCipher.
            keyGenerator.init(new KeyGenParameterSpec.Builder("xceelerateshorttermtoken", KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException ex) {
            Log.d("generateKey: ", ex.toString());
        }
    }

    /**
     * Initializes a Cipher instance in order to prepare CryptoObject
     * in order to use in dialog
     * @return true   - if the cipher is initialized successfully, false if not
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            // Builds the transformation "AES/CBC/PKCS7Padding" to match the key created by
            // createKey.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
            Log.d("generateKey: ", ex.toString());
        }

        boolean success = false;
        try {
            keyStore.load(null);
            // Reads back the key stored under the alias from createKey; AndroidKeyStore entries
            // take no password.
            SecretKey key = (SecretKey) keyStore.getKey("xceelerateshorttermtoken", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            success = true;
        } catch (KeyPermanentlyInvalidatedException ex) {
            Log.d("cipherInit: ", "invalid key");
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException ex) {
            // Other key errors leave the cipher uninitialized
        }

        // True only when loading, key lookup and cipher init all succeeded.
        return success;
    }


    /**
     * These callbacks only log; the host learns of success or failure through the listener field
     * instead.
     */
    @Override
    public void onTouchIdSuccess() {
        Log.d("onTouchIdSuccess: ", "callBack need to implement in other fragment");
    }

    @Override
    public void onTouchIdFailure() {
        Log.d("onTouchIdSuccess: ", "callBack need to implement in other fragment");
    }

    /**
     * Acts only while the dialog is showing, so a late fingerprint match after dismissal does not
     * start a login.
     */
    @Override
    public void onFingerprintSuccess() {
        if(fingerprintDialog.isShowing()) {
            fingerprintAuthenticated=true;
            attemptLogin();
        }
    }

    @Override
    public void onFingerprintFailure() {
        // A rejected finger only logs; the dialog stays open until the user cancels or a later
        // match succeeds.
        Log.d("onFail ","as Per the flow user should cancel prompt by himself");
    }

    /**
     * Update results from AppUpdateChecker are ignored here.
     */
    @Override
    public void onUpdateReceived(String updateMessage) {

    }

    @Override
    public void onUpdateFailed() {

    }
}
