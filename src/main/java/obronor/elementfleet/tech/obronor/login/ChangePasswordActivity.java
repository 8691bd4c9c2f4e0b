/*
 * Lets a user change their password: it checks three fields on the device, posts the current and
 * new password to the server, and then decides which screen to open from the reply. On create it
 * takes authExpired, the username and the corp code from the launch extras or saved state. It then
 * loads tokens, the login name and other values from shared preferences through one of two cipher
 * helpers, picked by SDK level. When authExpired is "yes", a successful change is followed by a
 * new login with the new password, then session storage, a locale switch and an eligibility
 * request. Otherwise it goes straight to the security-question screen, the terms screen or home.
 * Fields such as the tokens, loginName, currentPassword and newPassword are filled by earlier
 * steps and read by later request builders, so the order of calls matters.
 */
package obronor.elementfleet.tech.obronor.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.elementfleet.obronor.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.securityquestion.SecurityQuestionActivity;
import obronor.elementfleet.tech.obronor.session.SessionState;
import obronor.elementfleet.tech.obronor.termscondition.TermsAndConditionActivity;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class ChangePasswordActivity extends Activity {

    /**
     * Read from preferences as a string and parsed as an integer in continueAfterPasswordChange; a
     * value below 2 sends the user to the security-question screen.
     */
    String questionCount = "";
    String displayUserName = "";
    String languageCode = "";
    private String englishLabel = "English";
    private String frenchLabel = "French";
    private String spanishLabel = "Spanish";
    /**
     * Decrypted from preferences in onCreate; sent as realUserName in the change body when auth
     * has not expired, and passed on to the security-question screen.
     */
    private String realUserName = "";
    /**
     * Set while the form is validated and sent as "pswd". The form passes only when the new and
     * confirm texts are equal, so the value sent matches both fields.
     */
    private String newPassword = "";
    /**
     * Copied from the current-password field during validation; sent as "crntPswd" and passed to
     * the security-question screen as the "auth" extra.
     */
    private String currentPassword = "";
    /**
     * Capitalised status key, read from the change-password and terms replies; the login reply is
     * read with the lowercase statusKey below.
     */
    private String statusKeyName = "Status";
    private String corpCode = "";
    private String dialectCode = "";
    private String languageName = "";
    private String longTermToken;
    /**
     * Sent as X-AUTH-ST with the change request (when auth has not expired) and with the terms
     * request; handleLoginResponse reloads it after a new login.
     */
    private String shortTermToken = "";
    private String userName;
    /**
     * Used as the X-USER header, the userName body field, the terms "login" field and the suffix
     * of the per-user "showTNC_" preference key.
     */
    private String loginName = "";
    private String contentTypeKey = "Content-Type";
    private String jsonContentType = "application/json";
    private String languageKey = "language";
    private String statusKey = "status";
    private String usernameKey = "username";
    private String shortTokenHeader = "X-AUTH-ST";
    private String realUserNameKey = "realUserName";
    private String userHeader = "X-USER";
    /**
     * Compared case-insensitively with "yes" to choose the no-session path; any other value,
     * including the default "no", takes the normal path.
     */
    private String authExpired = "no";
    Locale locale;
    Configuration configuration;
    private TextInputLayout currentPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    /**
     * Shown whenever a field is touched or the form is submitted, and hidden whenever an error
     * message is shown, so the reuse hint and an error never appear together.
     */
    LinearLayout reuseWarningLayout;
    private TextView errorMessageView;
    private Button changePasswordButton;
    private View lengthCheckIcon;
    private View specialCharCheckIcon;
    private View repeatCharCheckIcon;
    private View caseCheckIcon;
    private View numberCheckIcon;
    private View forgotSpecialCharCheckIcon;
    private SessionState sessionState;
    /**
     * Holds the first-launch flag in continueAfterPasswordChange; proceedAfterEligibility
     * recomputes it, also taking into account whether the terms were already handled for this
     * login.
     */
    boolean showTnc;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences sharedPrefs;
    private RequestHelper apiClient;
    /**
     * A second preferences file, separate from sharedPrefs; it holds the device id and the
     * per-login "showTNC_" marker keys.
     */
    SharedPreferences deviceIdPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        //for get the auth expired passed key
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                // With no extras, authExpired is "no".
                authExpired = "no";
            } else {
                // A missing key falls back to "no", so a launch without this extra takes the
                // normal, logged-in path.
                authExpired = extras.getString("authExpired", "no");
                corpCode = extras.getString("corpCd");
                userName = extras.getString(usernameKey);
            }
        } else {
            // These were stored with putString, so getSerializable returns them as Strings and the
            // casts hold.
            authExpired = (String) savedInstanceState.getSerializable("authExpired");
            userName = (String) savedInstanceState.getSerializable(usernameKey);
            corpCode = (String) savedInstanceState.getSerializable("corpCd");
        }
        //end of get the auth expired passed key
        sessionState = new SessionState(ChangePasswordActivity.this);
        // This is the main preferences file read for tokens, login name, corp code, dialect and
        // question count; handleLoginResponse and the eligibility builders read it again later.
        sharedPrefs = ChangePasswordActivity.this.getSharedPreferences("com.element.xceleratedrivers.sharedprefs",
                Context.MODE_PRIVATE);
        try {
            // On SDK 27 and above AesIvCipher is used, below that AesKeyCipher. The preference key
            // name is itself encrypted before the lookup, so an entry is found only if it was
            // stored under the same encrypted name, and its value is then decrypted.
            if (Build.VERSION.SDK_INT >= 27) {
                // Replaces any corp code taken from the extras above; an absent entry gives an
                // empty string.
                corpCode = sharedPrefs.getString("corpCode", "");
                deviceIdPrefs = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
                shortTermToken = AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "stToken"), ""));
                // When an entry is absent, the default string given here is what gets passed to
                // decryptString.
                longTermToken = AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken"));
                dialectCode = sharedPrefs.getString("phhDialectCd", "");
                questionCount = sharedPrefs.getString("questionCount", "");
                loginName = AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "login"), "login"));
                realUserName = AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "realUserName"), "realUserName"));
            } else {
                deviceIdPrefs = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
                shortTermToken = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                longTermToken = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken"));
                corpCode = sharedPrefs.getString("corpCode", "");
                dialectCode = sharedPrefs.getString("phhDialectCd", "");
                questionCount = sharedPrefs.getString("questionCount", "");
                loginName = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
                realUserName = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "realUserName"), "realUserName"));
            }

        } catch (Exception e) {
            // A failure is only logged. Any field not yet reached in the block keeps its initial
            // value: an empty string, or null for longTermToken and userName.
            Log.d("DecryptionEx:", e.toString());
        }
        // loadLanguageName needs sharedPrefs, which is set above. bindViews must run before
        // setupListeners, because the listeners use the view fields it fills.
        loadLanguageName();
        bindViews();
        setupListeners();
    }

    /**
     * Maps the stored dialect code to a label: "3" gives French, "5" gives Spanish, and anything
     * else, including "1" and an empty value, gives English.
     */
    private void loadLanguageName() {
        String dialectCode = sharedPrefs.getString("phhDialectCd", "");
        if (dialectCode.equalsIgnoreCase("3")) {
            languageName = frenchLabel;
        } else if (dialectCode.equalsIgnoreCase("5")) {
            languageName = spanishLabel;
        } else if (dialectCode.equalsIgnoreCase("1")) {
            languageName = englishLabel;
        } else {
            languageName = englishLabel;
        }
    }

    private void setupListeners() {
        // Touching any of the three fields clears that field's error and shows the reuse hint.
        // Returning false leaves the touch unconsumed, so the EditText still gets focus and cursor
        // handling.
        currentPasswordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                NetworkUtils.clearError(currentPasswordLayout, currentPasswordInput, errorMessageView);
                reuseWarningLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });
        newPasswordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                NetworkUtils.clearError(newPasswordLayout, newPasswordInput, errorMessageView);
                reuseWarningLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });
        // Keeps the requirement checklist in step with the new-password text as the user types.
        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                // beforeTextChanged sees the text before the edit, so these three icons are reset
                // when the field was empty before the keystroke.
                if (charSequence.length() == 0) {
                    repeatCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
                    specialCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
                    lengthCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so each icon reflects the full current text.
                updateRequirementIcons();
            }
        });
        confirmPasswordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                NetworkUtils.clearError(confirmPasswordLayout, confirmPasswordInput, errorMessageView);
                reuseWarningLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // Hands the IME action to NetworkUtils together with the action id; returning false lets
        // the default editor action handling continue as well.
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                NetworkUtils.handleEditorAction(actionId, confirmPasswordInput, ChangePasswordActivity.this);
                reuseWarningLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // Checks the form first and the network second; the request is sent only when both pass.
        // If the form is invalid, the validators have already shown their errors.
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    if (NetworkUtils.isNetworkAvailable(ChangePasswordActivity.this)) {
                        errorMessageView.setVisibility(View.GONE);
                        reuseWarningLayout.setVisibility(View.VISIBLE);
                        sendChangePasswordRequest();
                    } else {
                        NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_check_network));
                        reuseWarningLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Sets each checklist icon to a green checkmark or a bullet from the current new-password
     * text. When the text is empty, the repeat, special and length icons are reset to bullets
     * first.
     */
    private void updateRequirementIcons() {

        String pass = newPasswordInput.getText().toString();
        if (pass.length() == 0) {
            repeatCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
            specialCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
            lengthCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
        }
        // A single lowercase letter anywhere in the text is enough to switch both of these icons
        // to checkmarks.
        Pattern A = Pattern.compile("[a-z]");
        Matcher isA = A.matcher(pass);
        if (isA.find()) {
            caseCheckIcon.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
            specialCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
        } else {
            caseCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
            specialCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
        }
        // The length check accepts 8 to 14 characters; for example 8 characters passes and 15 does
        // not. The repeat icon is updated only inside that range, so outside it the icon keeps
        // whatever state it had before.
        if (pass.length() > 7 && pass.length() < 15) {
            lengthCheckIcon.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
            if (InputValidator.hasNoTripleRepeat(pass)) {
                repeatCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
            } else {
                repeatCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
            }
        } else {
            lengthCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
        }

        InputValidator.containsSpecialChar(pass);
        // This icon follows InputValidator.containsSpecialChar; it is separate from the icon
        // toggled by the lowercase check above.
        if (InputValidator.containsSpecialChar(pass)) {
            forgotSpecialCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
        } else {
            forgotSpecialCharCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
        }

        // Checked when any digit appears in the text.
        if (InputValidator.containsDigit(pass)) {
            numberCheckIcon.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
        } else {
            numberCheckIcon.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
        }
    }

    /**
     * First runs the three blank checks, each showing its own error. The policy checks run only
     * when all three fields are filled, so a blank-field error is not replaced by a policy error.
     * Flags for checks that did not run stay true, and the result is true only when every flag is
     * true. For example, a blank current password with a filled "abc" new password skips the
     * policy checks and returns false, showing only the current-field error.
     */
    public boolean validateForm() {
        String currentPasswordInputText = currentPasswordInput.getText().toString();
        String newPasswordInputText = newPasswordInput.getText().toString();
        String confirmPasswordInputText = confirmPasswordInput.getText().toString();
        boolean isValidCurrentPass = true;
        boolean isValidNewPassword = true;
        boolean isValidConfirmPassword = true;
        boolean validAuth = true;
        boolean isValidPasswordPolicy = true;
        boolean isValidLowerCase = true;
        boolean isValidLowerCase_current = true;
        isValidCurrentPass = validateCurrentPassword(currentPasswordInputText, isValidCurrentPass);
        isValidNewPassword = validateNewPasswordField(newPasswordInputText, isValidNewPassword);
        isValidConfirmPassword = validateConfirmField(confirmPasswordInputText, isValidConfirmPassword);
        if (isValidConfirmPassword && isValidNewPassword && isValidCurrentPass) {
            // validAuth is still true here, so it serves as the starting value each helper returns
            // when its check passes.
            isValidPasswordPolicy = checkLowercaseNew(newPasswordInputText, validAuth);
            isValidLowerCase_current = checkLowercaseCurrent(newPasswordInputText, validAuth);
            isValidLowerCase = validateConfirmPassword(newPasswordInputText, confirmPasswordInputText, validAuth);
        }
        if (isValidPasswordPolicy && isValidCurrentPass && isValidNewPassword && isValidConfirmPassword && isValidLowerCase && isValidLowerCase_current) {
            Log.d("validateParameters: ", "Auth correct");
        } else {
            validAuth = false;
        }
        return validAuth;
    }

    /**
     * Passes when the text has at least one lowercase letter and then returns the flag unchanged.
     * Otherwise it hides the reuse hint, shows the policy error on both new and confirm fields,
     * and returns false; for example, "PASSWORD1!" fails.
     */
    private boolean checkLowercaseNew(String newPasswordInputText, boolean isValidLowerCase) {

        Pattern A = Pattern.compile("[a-z]");
        Matcher isA = A.matcher(newPasswordInputText);
        if (isA.find()) {
            Log.d("checkCaseSensitive: ", "yes");
        } else {
            isValidLowerCase = false;
            reuseWarningLayout.setVisibility(View.GONE);
            NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordInput, confirmPasswordInput, getResources().getString(R.string.error_password_policy));
        }
        return isValidLowerCase;

    }

    /**
     * Applies the same lowercase test to the text it receives and reports a failure through the
     * same policy error on the new and confirm fields.
     */
    private boolean checkLowercaseCurrent(String newPasswordInputText, boolean isValidLowerCase) {

        Pattern A = Pattern.compile("[a-z]");
        Matcher isA = A.matcher(newPasswordInputText);
        if (isA.find()) {
            Log.d("checkCaseSensitive: ", "yes");
        } else {
            isValidLowerCase = false;
            reuseWarningLayout.setVisibility(View.GONE);
            NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordInput, confirmPasswordInput, getResources().getString(R.string.error_password_policy));
        }
        return isValidLowerCase;

    }

    /**
     * A blank confirm field gets its own error; otherwise the decision is passed to
     * validatePasswordPolicy. Returns false if either path fails, or the incoming flag if both
     * pass.
     */
    private boolean validateConfirmPassword(String newPasswordInputText, String confirmPasswordInputText, boolean isValidConfirmPassword) {
        boolean validConfirmPass = true;
        String errorMessage = getResources().getString(R.string.error_msg_choose_confirm_password);
        if (InputValidator.isNotBlank(confirmPasswordInputText)) {
            validConfirmPass = validatePasswordPolicy(newPasswordInputText, confirmPasswordInputText, validConfirmPass);
        } else {
            reuseWarningLayout.setVisibility(View.GONE);
            NetworkUtils.showError(confirmPasswordLayout, confirmPasswordInput, errorMessage);
            validConfirmPass = false;
        }
        if (!validConfirmPass) {
            isValidConfirmPassword = false;
        }
        return isValidConfirmPassword;
    }

    /**
     * Checks in order: the texts are equal, the length is at least 8, there is a special character
     * or a digit, and there is no triple repeat. The first failing check shows its message on both
     * fields and returns false. For example, "abcdefg1" entered twice is equal, 8 long and has a
     * digit, so it passes if it has no triple repeat; "abc1" gets the minimum-length message.
     */
    private boolean validatePasswordPolicy(String newPasswordInputText, String confirmPasswordInputText, boolean validConfirmPass) {
        // Defaults to the policy message; it is swapped for the mismatch or minimum-length message
        // on those branches.
        String errorMessage = getResources().getString(R.string.error_password_policy);
        boolean isValidSecondCondition = InputValidator.isEqual(newPasswordInputText, confirmPasswordInputText);
        if (isValidSecondCondition) {
            isValidSecondCondition = true;
        } else {
            reuseWarningLayout.setVisibility(View.GONE);
            // A mismatch returns false straight away, because the policy block below runs only
            // while isValidSecondCondition is true.
            errorMessage = getResources().getString(R.string.error_msg_confirm_password);
            NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordInput, confirmPasswordInput, errorMessage);
            isValidSecondCondition = false;
            validConfirmPass = isValidSecondCondition;
        }
        if (isValidSecondCondition) {
            // Length greater than 7 means at least 8 characters.
            if (newPasswordInputText.length() > 7) {
                boolean isPwdHasSpecialChar = InputValidator.isValidPassword(newPasswordInputText);
                boolean isPwdHasNumbers = InputValidator.containsDigit(newPasswordInputText);
                // Either a special character (as judged by InputValidator.isValidPassword) or a
                // digit is enough; the password does not need both.
                if (isPwdHasSpecialChar || isPwdHasNumbers) {
                    if (InputValidator.hasNoTripleRepeat(newPasswordInputText)) {
                        newPassword = newPasswordInputText;
                    } else {
                        reuseWarningLayout.setVisibility(View.GONE);
                        NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordInput, confirmPasswordInput, errorMessage);
                        validConfirmPass = false;
                    }
                } else {
                    reuseWarningLayout.setVisibility(View.GONE);
                    NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordInput, confirmPasswordInput, errorMessage);
                    validConfirmPass = false;
                }
            } else {
                errorMessage = getResources().getString(R.string.error_msg_min_length);
                reuseWarningLayout.setVisibility(View.GONE);
                NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordInput, confirmPasswordInput, errorMessage);
                validConfirmPass = false;
            }
        }
        return validConfirmPass;
    }

    /**
     * A filled field stores its text in newPassword; a blank field hides the reuse hint, shows the
     * choose-new-password error and returns false.
     */
    private boolean validateNewPasswordField(String newPasswordInputText, boolean isValidNewPassword) {
        String errorMessage = "";
        if (InputValidator.isNotBlank(newPasswordInputText)) {
            newPassword = newPasswordInputText;
        } else {
            reuseWarningLayout.setVisibility(View.GONE);
            errorMessage = getResources().getString(R.string.error_msg_choose_new_password);
            NetworkUtils.showError(newPasswordLayout, newPasswordInput, errorMessage);
            isValidNewPassword = false;
        }
        return isValidNewPassword;
    }

    /**
     * A filled field also writes its text into newPassword; a blank field shows the
     * choose-confirm-password error and returns false.
     */
    private boolean validateConfirmField(String confirmPasswordInputText, boolean isValidConfirmPassword) {
        String errorMessage = "";
        if (InputValidator.isNotBlank(confirmPasswordInputText)) {
            newPassword = confirmPasswordInputText;
        } else {
            reuseWarningLayout.setVisibility(View.GONE);
            errorMessage = getResources().getString(R.string.error_msg_choose_confirm_password);
            NetworkUtils.showError(confirmPasswordLayout, confirmPasswordInput, errorMessage);
            isValidConfirmPassword = false;
        }
        return isValidConfirmPassword;
    }

    /**
     * A filled field stores the text that is later sent as crntPswd; a blank field shows the
     * choose-current-password error and returns false.
     */
    private boolean validateCurrentPassword(String currentPasswordInputText, boolean isValidCurrentPass) {
        String errorMessage = "";
        if (InputValidator.isNotBlank(currentPasswordInputText)) {
            currentPassword = currentPasswordInputText;
        } else {
            reuseWarningLayout.setVisibility(View.GONE);
            errorMessage = getResources().getString(R.string.error_msg_choose_current_password);
            NetworkUtils.showError(currentPasswordLayout, currentPasswordInput, errorMessage);
            isValidCurrentPass = false;
        }
        return isValidCurrentPass;
    }

    /**
     * Looks up every view used by the listeners and validators; each cast must match the widget
     * type in activity_change_password.
     */
    private void bindViews() {
        currentPasswordLayout = (TextInputLayout)
                findViewById(R.id.activity_input_change_pass_current_password);
        newPasswordLayout = (TextInputLayout)
                findViewById(R.id.activity_change_pass_input_enter_new_password);
        confirmPasswordLayout = (TextInputLayout)
                findViewById(R.id.activity_change_pass_input_confirm_password);
        currentPasswordInput = (EditText)
                findViewById(R.id.activity_edt_change_pass_current_password);
        newPasswordInput = (EditText)
                findViewById(R.id.activity_change_pass_edt_new_password);
        confirmPasswordInput = (EditText)
                findViewById(R.id.activity_change_pass_edt_confirm_password);
        reuseWarningLayout = (LinearLayout) findViewById(R.id.ll_change_password_last_pas_may_not_reuse);
        errorMessageView = (TextView) findViewById(R.id.tv_error_msg_prompt);
        changePasswordButton = (Button) findViewById(R.id.activity_change_password_change_pass_btn_chnage_pass);
        lengthCheckIcon = findViewById(R.id.activity_change_pass_check_character_count);
        specialCharCheckIcon = findViewById(R.id.activity_change_pass_check_password_special_char);
        repeatCharCheckIcon = findViewById(R.id.activity_change_pass_check_password_repeat_char);
        caseCheckIcon = findViewById(R.id.activity_change_pass_case_sensitive);
        numberCheckIcon = findViewById(R.id.activity_forgot_password_change_pass_check_number);
        forgotSpecialCharCheckIcon = findViewById(R.id.activity_forgot_password_change_pass_check_password_special_char);
    }

    /**
     * In the no-session case the short-token and user headers are sent with empty values;
     * otherwise they carry the token and login name loaded in onCreate.
     */
    private HashMap<String, String> buildChangePasswordHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-DEVICETYPE", "ANDROID");
        if (authExpired.equalsIgnoreCase("yes")) {
            headers.put(contentTypeKey, jsonContentType);
            headers.put(shortTokenHeader, "");
            headers.put(userHeader, "");
        } else {
            headers.put(contentTypeKey, jsonContentType);
            headers.put(shortTokenHeader, shortTermToken);
            headers.put(userHeader, loginName);
        }
        return headers;
    }

    /**
     * In the no-session case userName is empty and realUserName comes from the launch extras;
     * otherwise both come from decrypted preferences. A failure is only logged, and the object
     * built so far is still returned.
     */
    private JSONObject buildChangePasswordBody() {
        JSONObject paramObj = new JSONObject();
        try {
            if (authExpired.equalsIgnoreCase("yes")) {
                paramObj.put("userName", "");
                paramObj.put(realUserNameKey, userName);
            } else {
                paramObj.put("userName", loginName);
                paramObj.put(realUserNameKey, realUserName);
            }
            paramObj.put("crntPswd", currentPassword);
            paramObj.put("pswd", newPassword);
        } catch (Exception ex) {
            Log.d("onErrorResponse", "errorGettingObjectBody");
        }
        return paramObj;
    }

    private void sendChangePasswordRequest() {
        // The progress dialog shown here is dismissed in every callback and in the catch below.
        ProgressDialogHelper.getInstance().show(ChangePasswordActivity.this);
        // The "changePassword" tag matches the one cancelled in onDestroy.
        apiClient = new RequestHelper("changePassword");
        try {
            apiClient.requestString(Request.Method.POST, "https://backend.motorpool.example/v2.0/service/data/personalize/rec/password/update",
                    buildChangePasswordBody(), buildChangePasswordHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonResp = new JSONObject(response);
                                // getString throws JSONException when "Status" is absent, and that
                                // leads to the generic error below. SUCCESS continues the flow,
                                // USED shows the reused-password message, and FAIL is split by
                                // MessageCode; any other status leaves the screen as it is.
                                if (jsonResp.getString(statusKeyName).equals("SUCCESS")) {
                                    continueAfterPasswordChange();
                                } else if (jsonResp.optString(statusKeyName).equals("USED")) {
                                    reuseWarningLayout.setVisibility(View.GONE);
                                    NetworkUtils.showMessage(errorMessageView,
                                            getResources().getString(R.string.error_msg_used_password));
                                } else if (jsonResp.getString(statusKeyName).equals("FAIL")) {
                                    // MessageCode "1" means the current password was wrong; any
                                    // other code shows the policy message.
                                    if (jsonResp.getString("MessageCode").equals("1")) {
                                        NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.current_pwd_incorrect));
                                        errorMessageView.setVisibility(View.VISIBLE);
                                        reuseWarningLayout.setVisibility(View.GONE);
                                    } else {
                                        NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_password_policy));
                                        errorMessageView.setVisibility(View.VISIBLE);
                                        reuseWarningLayout.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JSONException e) {
                                // Reached when the reply is not valid JSON or a required key is
                                // missing.
                                reuseWarningLayout.setVisibility(View.GONE);
                                NetworkUtils.showMessage(errorMessageView, getResources()
                                        .getString(R.string.change_pwd_error));
                            }
                        }

                        @Override
                        public void onErrorResponse(String errMsg) {
                            // Network errors only close the dialog; no message is shown.
                            ProgressDialogHelper.getInstance().dismiss();

                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();

                        }
                    });
        } catch (AuthFailureError e) {
            // Thrown while the request is built; the dialog is closed and a generic error is
            // shown.
            ProgressDialogHelper.getInstance().dismiss();
            reuseWarningLayout.setVisibility(View.GONE);
            NetworkUtils.showMessage(errorMessageView, getResources()
                    .getString(R.string.change_pwd_error));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the three values that onCreate restores from a non-null bundle; everything else is
        // re-read from preferences.
        super.onSaveInstanceState(outState);
        outState.putString("authExpired", authExpired);
        outState.putString(usernameKey, userName);
        outState.putString("corpCd", corpCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels queued requests with the "changePassword" tag so their callbacks do not reach
        // views after the activity is destroyed.
        XFDApplication.getInstance().cancelPendingRequests("changePassword");

    }

    /**
     * Chooses the next step after a successful change. With auth expired it logs in again.
     * Otherwise a question count below 2 opens security questions; on a first launch with network
     * the terms are requested unless this login already has a showTNC_ marker; anything else opens
     * home. For example, count "3", first launch and no marker leads to requestTncPolicy.
     */
    private void continueAfterPasswordChange() {

        if (authExpired.equalsIgnoreCase("yes")) {
            sendLoginRequest();
        } else {
            try {
                if (Build.VERSION.SDK_INT >= 27) {
                    displayUserName = AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "realUserName"), "realUserName"));
                } else {
                    displayUserName = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "realUserName"), "realUserName"));
                }
            } catch (Exception e) {
                Log.d("DecryptionEx:", e.toString());
            }

            sessionState = new SessionState(ChangePasswordActivity.this);
            showTnc = sessionState.isFirstTimeLaunch();
            // Uses the count loaded in onCreate; for example "0" or "1" leads to the
            // security-question screen.
            if (Integer.valueOf(questionCount) < 2) {
                Intent activityChangeIntent = new Intent(ChangePasswordActivity.this, SecurityQuestionActivity.class);
                activityChangeIntent.putExtra("loginflag", true);
                activityChangeIntent.putExtra("username", realUserName);
                activityChangeIntent.putExtra("auth", currentPassword);
                activityChangeIntent.putExtra("SybaseUserName", loginName);
                // CLEAR_TOP removes activities that sit above an existing instance of the target,
                // and finish removes this screen from the back stack.
                activityChangeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(activityChangeIntent);
                finish();
            } else {
                if (showTnc) {
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        errorMessageView.setVisibility(View.GONE);
                        // Only the presence of the showTNC_<login> key is checked, never its
                        // value.
                        if (deviceIdPrefs.contains("showTNC_" + loginName)) {
                            openHomeScreen();
                        } else {
                            requestTncPolicy();
                        }
                    } else {
                        NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_check_network));
                        reuseWarningLayout.setVisibility(View.GONE);
                    }
                } else {
                    openHomeScreen();
                }
            }
        }
    }

    /**
     * Sends no token headers, since this request is what creates the new session.
     */
    private HashMap<String, String> buildLoginHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(contentTypeKey, jsonContentType);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * Logs in with the new-password field text and the username from the launch extras; the device
     * id falls back to the literal "deviceId" when it was never stored.
     */
    private JSONObject buildLoginBody() {
        JSONObject paramObj = new JSONObject();
        SharedPreferences deviceIdPrefs = ChangePasswordActivity.this.getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
        try {
            paramObj.put("deviceID", deviceIdPrefs.getString("deviceId", "deviceId"));
            paramObj.put("deviceType", "MOBILE");
            paramObj.put("userPwd", newPasswordInput.getText().toString());
            paramObj.put("realUserName", userName);
            paramObj.put("appName", "ANDROID");
            paramObj.put("appVersion", "4.8.1");
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return paramObj;
    }

    private void sendLoginRequest() {
        ProgressDialogHelper.getInstance().show(ChangePasswordActivity.this);
        // requestJsonObject can throw JSONException, which is caught and only logged below.
        apiClient = new RequestHelper("loginFlag");
        try {
            apiClient.requestJsonObject(Request.Method.POST, "https://backend.motorpool.example/v2.0/service/data/security/login",
                    buildLoginBody(), buildLoginHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonResp = new JSONObject(response);
                                // An internal user with "1" is turned away before any status is
                                // checked.
                                if (jsonResp.optString("internalUser").equalsIgnoreCase("1")) {
                                    NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_web_user));
                                } else {
                                    // optString returns "" for a missing key, so an absent status
                                    // matches none of the branches. For FAILURE, invalidLoginCount
                                    // "2" shows "(2/5)" followed by the message.
                                    if (jsonResp.optString(statusKey).equalsIgnoreCase("SUCCESS")) {
                                        handleLoginResponse(jsonResp);
                                    } else if (jsonResp.optString(statusKey).equalsIgnoreCase("INVALID USER NAME")) {
                                        NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_username_or_password));
                                    } else if (jsonResp.optString(statusKey).equalsIgnoreCase("FAILURE")) {
                                        String invalidNumber = jsonResp.optString("invalidLoginCount");
                                        errorMessageView.setVisibility(View.VISIBLE);
                                        errorMessageView.setText("(" + invalidNumber + "/5)" + getResources().getString(R.string.error_username_or_password));
                                    } else if (jsonResp.optString("passwordExpired").equalsIgnoreCase("true")) {
                                        errorMessageView.setVisibility(View.VISIBLE);
                                        errorMessageView.setText(getResources().getString(R.string.error_pwd_expired));
                                    } else if (jsonResp.optString("accountDisabled").equalsIgnoreCase("true")) {
                                        NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_account_disabled));
                                    }
                                }
                            } catch (JSONException e) {
                                Log.d("onErrorResponse", e.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String errMsg) {
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
            Log.d("onErrorResponse", e.toString());
        }

    }

    /**
     * A role value of "false" for hasDIBase shows an authorization error and stops. Otherwise it
     * stores session and user details, reloads the tokens, login name and corp code from
     * preferences, switches the locale, and then starts the eligibility request.
     */
    private void handleLoginResponse(JSONObject jsonResp) {
        JSONObject roles = jsonResp.optJSONObject("roles");
        try {
            if (roles.getString("hasDIBase").equalsIgnoreCase("false")) {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(getResources().getString(R.string.error_account_auth));
            } else {
                prefsEditor = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).edit();
                prefsEditor.putString("FromTouchIdForTouchButton", "NO");
                // commit writes to disk synchronously before continuing.
                prefsEditor.commit();
                NetworkUtils.saveSessionDetails(jsonResp, getBaseContext());
                NetworkUtils.saveUserDetails(jsonResp, getBaseContext());
                try {
                    if (Build.VERSION.SDK_INT >= 27) {
                        // Re-read after the save calls above, so later requests use whatever those
                        // calls left in preferences.
                        shortTermToken = AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "stToken"), "stToken"));
                        longTermToken = AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken"));
                        loginName = AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "login"), ""));
                        corpCode = sharedPrefs.getString("corpCode", "");
                    } else {
                        shortTermToken = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "stToken"));
                        longTermToken = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken"));
                        loginName = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "login"), ""));
                        corpCode = sharedPrefs.getString("corpCode", "");
                    }
                } catch (Exception e) {
                    Log.d("DecryptionEx:", e.toString());
                }
                // Runs before the eligibility request, so messages fetched from resources
                // afterwards use the new locale.
                applyLocale();
                checkSafeliteEligibility();
            }
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * Reads tokens and the login straight from preferences. X-DEVICETYPE is inside the try, so a
     * decryption failure leaves out that header along with any not yet added.
     */
    private HashMap<String, String> buildEligibilityHeaders() {
        HashMap<String, String> header = new HashMap<String, String>();
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                header.put(contentTypeKey, jsonContentType);
                header.put("X-AUTH-LT", AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
                header.put("X-AUTH-ST", AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "stToken"), "stToken")));
                header.put(userHeader, AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "login"), "login")));
            } else {
                header.put(contentTypeKey, jsonContentType);
                header.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                header.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "stToken")));
                header.put(userHeader, AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
            }
            header.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return header;
    }

    /**
     * The nested try means a decryption failure omits only psnId, while clientNo and corpCode are
     * still added. Missing preference entries fall back to their own key names as values.
     */
    private JSONObject buildEligibilityBody() {
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("bkdn", sharedPrefs.getString("bkdn", "bkdn"));
            String psnIdStr = "";
            try {
                if (Build.VERSION.SDK_INT >= 27) {
                    psnIdStr = AesIvCipher.decryptString("", sharedPrefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID"));
                } else {
                    psnIdStr = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
                }
                paramObj.put("psnId", psnIdStr);
            } catch (Exception e) {
                Log.d("DecryptionEx:", e.toString());
            }
            paramObj.put("clientNo", sharedPrefs.getString("clientNumber", "clientNumber"));
            paramObj.put("corpCode", sharedPrefs.getString("corpCode", "corpCode"));
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
        return paramObj;
    }

    /**
     * Reuses the apiClient created by sendLoginRequest, so it has to run after that call; within
     * this class only handleLoginResponse calls it.
     */
    public void checkSafeliteEligibility() {
        ProgressDialogHelper.getInstance().show(ChangePasswordActivity.this);
        try {
            apiClient.requestJsonObject(Request.Method.POST, "https://backend.motorpool.example/v2.0/service/data/location/checkSafeliteEligibility",
                    buildEligibilityBody(), buildEligibilityHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only a "true" reply is stored; the flow continues either way,
                                // except when the JSON fails to parse.
                                if (jsonObject.getString("safeliteEligibility").equalsIgnoreCase("true")) {
                                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                                    prefsEditor.putString("isSafeLiteElgible",
                                            jsonObject.getString("safeliteEligibility"));
                                    prefsEditor.commit();
                                }
                                proceedAfterEligibility();
                            } catch (JSONException e) {
                                Log.d("JsonEx:", e.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String errMsg) {
                            ProgressDialogHelper.getInstance().dismiss();
                            Log.d("onErrorResponse", errMsg);
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                            Log.d("onErrorResponse", "badResponse");
                        }
                    });

        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
            ProgressDialogHelper.getInstance().dismiss();
        }

    }

    /**
     * Reads the question count again from preferences. showTnc is true only on a first launch
     * whose login has no showTNC_ marker. A count below 2 opens security questions with language
     * and username. Otherwise the terms are requested when needed and the network is up, or else
     * the first-launch flag is cleared and home opens.
     */
    private void proceedAfterEligibility() {
        String count = sharedPrefs.getString("questionCount", "");
        if (!sessionState.isFirstTimeLaunch()) {
            showTnc = false;
        } else if (deviceIdPrefs.contains("showTNC_" + loginName)) {
            Log.d("TNC_Showed ", "true");
            showTnc = false;
        } else {
            showTnc = true;
        }
        if (Integer.valueOf(count) < 2) {
            Intent activityChangeIntent = new Intent(ChangePasswordActivity.this, SecurityQuestionActivity.class);
            activityChangeIntent.putExtra("loginflag", true);
            activityChangeIntent.putExtra(languageKey, languageName);
            activityChangeIntent.putExtra(usernameKey, userName);
            startActivity(activityChangeIntent);
            finish();
        } else {
            if (showTnc) {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    errorMessageView.setVisibility(View.GONE);
                    requestTncPolicy();
                } else {
                    NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_check_network));
                }
            } else {
                // Cleared only on this path, right before home opens, so a later visit skips the
                // terms check.
                sessionState.setFirstTimeLaunch(false);
                startActivity(new Intent(ChangePasswordActivity.this, BaseActivity.class));
                finish();
            }
        }
    }

    /**
     * "3" maps to fr, "5" to es, anything else to en. The default Locale and the base context
     * resources are both updated, so strings loaded afterwards follow it, while views already on
     * screen keep their text.
     */
    private void applyLocale() {
        String dialectCode = sharedPrefs.getString("phhDialectCd", "");
        if (dialectCode.equalsIgnoreCase("3")) {
            languageCode = "fr";
            languageName = frenchLabel;
        } else if (dialectCode.equalsIgnoreCase("5")) {
            languageCode = "es";
            languageName = spanishLabel;
        } else {
            languageCode = "en";
            languageName = englishLabel;
        }
        locale = new Locale(languageCode);
        Locale.setDefault(locale);
        configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Shows the terms screen when Status is "true" and home when it is "false"; any other value
     * only closes the dialog. Any exception while the request is built also just closes the
     * dialog.
     */
    private void requestTncPolicy() {
        try {
            ProgressDialogHelper.getInstance().show(ChangePasswordActivity.this);
            apiClient = new RequestHelper(this);
            apiClient.requestString(Request.Method.POST, "https://backend.motorpool.example/v2.0/service/data/personalize/TNCPolicy",
                    buildTncBody(), buildTncHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonResp = new JSONObject(response);
                                if (jsonResp.getString(statusKeyName).equals("true")) {
                                    Intent intent = new Intent(ChangePasswordActivity.this, TermsAndConditionActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if (jsonResp.getString(statusKeyName).equals("false")) {
                                    openHomeScreen();
                                }
                            } catch (JSONException e) {
                                Log.d("onErrorResponse", e.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String errMsg) {
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (Exception e) {
            e.getMessage();
            ProgressDialogHelper.getInstance().dismiss();
        }

    }

    private HashMap<String, String> buildTncHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(contentTypeKey, jsonContentType);
        // On the re-login path this token is the one that handleLoginResponse reloaded.
        headers.put(shortTokenHeader, shortTermToken);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * Maps the corp code to a country: "CA" gives Canada, "FA" gives US, "MX" gives Mexico, and
     * any other code falls back to Canada. Dialect "5" turns the CA, FA and fallback cases into
     * Mexico. For example, corp "FA" with dialect "1" sends "US". dialectCode is the value loaded
     * in onCreate.
     */
    private JSONObject buildTncBody() {
        String country = "";
        if (corpCode.equalsIgnoreCase("CA")) {
            country = dialectCode.equalsIgnoreCase("5") ? "Mexico" : "Canada";
        } else if (corpCode.equalsIgnoreCase("FA")) {
            country = dialectCode.equalsIgnoreCase("5") ? "Mexico" : "US";
        } else if (corpCode.equalsIgnoreCase("MX")) {
            country = "Mexico";
        } else {
            country = dialectCode.equalsIgnoreCase("5") ? "Mexico" : "Canada";
        }
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("country", country);
            paramObj.put("login", loginName);
            paramObj.put("corpCd", corpCode);
            paramObj.put("application_Type", "Native");
            paramObj.put("language", languageName);
            paramObj.put("loginFlag", "true");
            paramObj.put("docType", "TNC");
        } catch (Exception ex) {
            Log.d("onErrorResponse", ex.toString());
        }
        return paramObj;
    }

    /**
     * Opens home with CLEAR_TOP and the EXIT extra set to true, then finishes this screen.
     */
    private void openHomeScreen() {
        Intent intent1 = new Intent(ChangePasswordActivity.this, BaseActivity.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent1.putExtra("EXIT", true);
        startActivity(intent1);
        finish();

    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }
}
