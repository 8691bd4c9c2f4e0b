/*
 * Collects a login, a password and its confirmation for a new account, shows live policy
 * indicators while the user types, and posts the registration once the form passes validation.
 * onCreate reads countryCode and recordNumber from the launching intent or from saved state, binds
 * the views, then attaches listeners and text watchers. The register click checks the network and
 * runs validateInputs, which stores the accepted login and password in fields. Only then does it
 * call submitRegistration, whose request body is built from those fields. A success reply fires a
 * second request whose result is ignored and moves on to SecurityQuestionActivity; every other
 * reply is mapped to an on-screen error message.
 */
package obronor.elementfleet.tech.obronor.newaccountregistration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.elementfleet.obronor.R;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.securityquestion.SecurityQuestionActivity;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class RegisterCredentialsActivity extends Activity {

    private TextInputLayout confirmPasswordInputLayout;
    private TextInputLayout loginInputLayout;
    private TextInputLayout passwordInputLayout;

    private EditText loginEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;

    private Button registerButton;
    private Button backButton;
    /**
     * Single message line shared by network, server and form-level messages; each register attempt
     * hides it first.
     */
    private TextView errorMessage;

    /**
     * Indicator views whose background is switched between the bullet and checkmark_green
     * drawables to show which login and password rules the current text meets.
     */
    private View characterCountCheck;
    private View specialCharCheck;
    private View repeatCharCheck;
    private View caseSensitiveCheck;
    private View loginCharCheck;
    private View lowercaseCheck;
    private View numberCheck;
    /**
     * Row shown when a password field is touched or the confirmation field's editor action fires,
     * and hidden whenever an error message is shown.
     */
    private LinearLayout nonRepeatedCheckLayout;

    private SharedPreferences prefs;
    /**
     * Passed through from the launching screen and sent unchanged as psnId and country. Both are
     * kept across recreation by onSaveInstanceState.
     */
    private String recordNumber;
    private String countryCode;
    /**
     * login is set only by validateInputs and only when it is longer than six characters. password
     * is overwritten by each validation helper that sees non-blank text, ending with the
     * confirmation text. Both are empty until the first register click and are read by the request
     * builders and passed to the next screen.
     */
    private String login;
    private String password;
    /**
     * Sent as the application field of the registration body; assigned once in onCreate.
     */
    private String applicationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_credentials);
        applicationName = "XD_ANDROID_APP";

        prefs = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", MODE_PRIVATE);

        // On a fresh launch the values come from the intent extras, and both stay null when no
        // extras were supplied. After recreation the saved bundle is read instead.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                countryCode = null;
                recordNumber = null;
            } else {
                countryCode = extras.getString("countryCode");
                recordNumber = extras.getString("recordNumber");
            }
        } else {
            // These keys are written to the saved state by onSaveInstanceState.
            countryCode = (String) savedInstanceState.getSerializable("countryCode");
            recordNumber = (String) savedInstanceState.getSerializable("recordNumber");
        }
        // Order matters: setListeners and setupTextWatchers dereference the fields that bindViews
        // fills, so calling them first would throw a NullPointerException.
        bindViews();
        setListeners();
        setupTextWatchers();
    }

    /**
     * Method to update the policy checks while typing login and password.
     */
    private void setupTextWatchers() {

        // The login indicator shows the check once the text is longer than six characters.
        // beforeTextChanged judges the text as it was before the edit, and afterTextChanged then
        // updates it from the new length.
        loginEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (loginEditText.getText().toString().length() > 6) {
                    loginCharCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green,getTheme()));
                } else {
                    loginCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only lengths 0 and 6 reset the bullet, and only lengths above 6 set the check;
                // lengths 1 to 5 keep whatever state the indicator already had. Example: deleting
                // the seventh character leaves length 6, so the bullet returns.
                if (s.length() == 0 || s.length() == 6) {
                    loginCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
                }
                if (s.length() > 6) {
                    loginCharCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
                }
            }
        });
        // beforeTextChanged sees the text before the edit, so this reset fires when typing into an
        // empty field. The full re-evaluation runs after each change through
        // updateValidationChecks.
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0){
                    repeatCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
                    specialCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
                    characterCountCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateValidationChecks();
            }
        });
    }

    /**
     * Method to bind views to the views inflated from layout.
     */
    private void bindViews() {
        // Every field used by the listeners and validators is assigned here. findViewById returns
        // null for an id missing from the layout, which would fail the first time that field is
        // used.
        registerButton = (Button) findViewById(R.id.activity_register_credentials_btn_register);
        backButton = (Button) findViewById(R.id.activity_register_credentials_btn_back);

        loginInputLayout = (TextInputLayout) findViewById(R.id.activity_register_credentials_input_choose_login);
        passwordInputLayout = (TextInputLayout) findViewById(R.id.activity_register_credentials_input_choose_password);
        confirmPasswordInputLayout = (TextInputLayout) findViewById(R.id.activity_register_credentials_input_confirm_password);

        loginEditText = (EditText) findViewById(R.id.activity_register_credentials_edt_choose_login);
        passwordEditText = (EditText) findViewById(R.id.activity_register_credentials_edt_choose_password);
        confirmPasswordEditText = (EditText) findViewById(R.id.activity_register_credentials_edt_confirm_password);

        errorMessage = (TextView) findViewById(R.id.tv_error_msg_prompt);

        loginCharCheck = findViewById(R.id.activity_register_credentials_checkbox_check_login_character);
        characterCountCheck = findViewById(R.id.activity_forgot_password_change_pass_check_character_count);
        specialCharCheck = findViewById(R.id.activity_forgot_password_change_pass_check_password_special_char);
        repeatCharCheck = findViewById(R.id.activity_forgot_password_change_pass_check_password_repeat_char);
        caseSensitiveCheck = findViewById(R.id.activity_forgot_password_change_pass_check_case_sensitive);
        lowercaseCheck = findViewById(R.id.activity_forgot_password_change_pass_check_lowecase);
        numberCheck = findViewById(R.id.activity_forgot_password_change_pass_check_number);

        nonRepeatedCheckLayout = (LinearLayout) findViewById(R.id.activity_register_credentials_ll_check_password_non_repeated);
    }

    /**
     * Method to set listeners for touch, editor action and click events
     */
    private void setListeners() {
        // Touching a field clears its error state and the shared message line. Returning false
        // leaves the event unconsumed, so the EditText still takes focus and places the cursor.
        loginEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(loginInputLayout,
                        loginEditText, errorMessage);
                return false;
            }
        });

        confirmPasswordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(confirmPasswordInputLayout,
                        confirmPasswordEditText, errorMessage);
                // The non-repeated rule row appears once either password field is touched, and
                // stays until an error path hides it.
                nonRepeatedCheckLayout.setVisibility(View.VISIBLE);
               return false;
            }
        });

        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(passwordInputLayout, passwordEditText,
                        errorMessage);
                nonRepeatedCheckLayout.setVisibility(View.VISIBLE);
               return false;
            }
        });
        // Returning false after NetworkUtils handles the action lets the default behaviour of the
        // keyboard action key still run.
        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                NetworkUtils.handleEditorAction(actionId,
                confirmPasswordEditText, getBaseContext() );
                nonRepeatedCheckLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // validateInputs must succeed before submitRegistration runs, because it is what stores
        // login and password for the request body.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessage.setVisibility(View.GONE);
                if (NetworkUtils.isNetworkAvailable(RegisterCredentialsActivity.this)) {
                    if (validateInputs()) {
                        submitRegistration();
                    }
                } else {
                    // With no network, the rule row is hidden and the network message is shown; no
                    // validation or request runs.
                    nonRepeatedCheckLayout.setVisibility(View.GONE);
                    NetworkUtils.showMessage(errorMessage, getResources().getString(R.string.error_check_network));
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Delegates unchanged to the default back behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the two pass-through values under the same keys onCreate reads back. login and
     * password are not saved; the next register click derives them again from the fields.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("countryCode", countryCode);
        outState.putString("recordNumber", recordNumber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests tagged registerCredential, the same tag submitRegistration
        // gives its RequestHelper.
        XFDApplication.getInstance().cancelPendingRequests("registerCredential");
    }

    /**
     * Method to submit data to backend.
     */
    private void submitRegistration(){
        // The progress dialog is shown before the request, and each callback and the catch block
        // dismiss it first.
        try{
            ProgressDialogHelper.getInstance().show(this);
            RequestHelper helper = new RequestHelper("registerCredential");
            errorMessage.setVisibility(View.GONE);
            // 1 = POST
            helper.requestString(1,
                    "https://api.driverportal.example/v2.0/service/data/security/saveUserToRegister",
                    buildRegisterParams(),
                    buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    try {
                        // Branches are tried in order and the first match wins. SUCCESS is read
                        // with getString, so a reply without it throws JSONException and lands in
                        // the catch below. Status uses optString, which yields an empty string
                        // when the key is absent. Reason and MessageCode use getString, so a
                        // failure reply lacking Reason also ends in the catch. Example: SUCCESS
                        // "false", Reason "x", MessageCode "21" shows error_user_exists.
                        JSONObject responseJsonObject = new JSONObject(response);
                        if (responseJsonObject.getString("SUCCESS").equals("true")) {
                            // The follow-up request is sent before leaving this screen, and its
                            // outcome does not affect navigation.
                            sendSuccessRegistration();
                            // Forwarded to SecurityQuestionActivity together with the accepted
                            // login and password. A reply lacking this key throws JSONException,
                            // but only after the follow-up request has already gone out.
                            String sybaseUsername = responseJsonObject.getString("SybaseUserName");
                            Intent securityQuestionIntent = new Intent(RegisterCredentialsActivity.this,
                                    SecurityQuestionActivity.class);
                            securityQuestionIntent.putExtra("username", login);
                            securityQuestionIntent.putExtra("auth", password);
                            securityQuestionIntent.putExtra("SybaseUserName",sybaseUsername);
                            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                            // SecurityQuestionActivity in the task. finish() then removes this
                            // screen, so Back does not return to the form.
                            securityQuestionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(securityQuestionIntent);
                            finish();

                        } else if (responseJsonObject.optString("Status").equals("USED")) {
                            nonRepeatedCheckLayout.setVisibility(View.GONE);
                            NetworkUtils.showMessage(errorMessage,
                                    getResources().getString(R.string.error_msg_used_password));

                        } else if (responseJsonObject.getString("Reason").equalsIgnoreCase("Invalid Username")) {
                            nonRepeatedCheckLayout.setVisibility(View.GONE);
                            NetworkUtils.showMessage(errorMessage,
                                    getResources().getString(R.string.error_msg_invalid_username));

                        } else if (responseJsonObject.getString("MessageCode").equals("21")) {
                            nonRepeatedCheckLayout.setVisibility(View.GONE);
                            NetworkUtils.showMessage(errorMessage,
                                    getResources().getString(R.string.error_user_exists));

                        } else if (responseJsonObject.getString("MessageCode").equals("7")) {
                            nonRepeatedCheckLayout.setVisibility(View.GONE);
                            NetworkUtils.showMessage(errorMessage,
                                    getResources().getString(R.string.error_user_samecredentials));

                        } else {
                            nonRepeatedCheckLayout.setVisibility(View.GONE);
                            NetworkUtils.showMessage(errorMessage,
                                    getResources().getString(R.string.error_user_info_unavailable));

                        }
                    } catch (JSONException e) {
                        NetworkUtils.showMessage(errorMessage,
                                getResources().getString(R.string.error_while_fetching_response));
                    }

                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    nonRepeatedCheckLayout.setVisibility(View.GONE);
                    NetworkUtils.showMessage(errorMessage,
                            getResources().getString(R.string.error_while_fetching_response));

                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                    nonRepeatedCheckLayout.setVisibility(View.GONE);
                    NetworkUtils.showMessage(errorMessage,
                            getResources().getString(R.string.error_while_fetching_response));

                }
            });
        } catch (Exception e){
            ProgressDialogHelper.getInstance().dismiss();
            nonRepeatedCheckLayout.setVisibility(View.GONE);
            NetworkUtils.showMessage(errorMessage,
                    getResources().getString(R.string.error_while_fetching_response));
        }
    }

    /**
     * Posts psnId, userName and corpCd under its own request tag. The success body is only logged;
     * error callbacks and exceptions are ignored, so the registration flow never waits on this
     * call or reports it.
     */
    private void sendSuccessRegistration() {
        try {
            RequestHelper helper = new RequestHelper("successReg");
            // 1 = POST
            helper.requestString(1,
                    "https://api.driverportal.example/v2.0/service/data/security/successReg",
                    buildSuccessParams(),
                    buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.e("RegisterSuccess",response);
                }

                @Override
                public void onErrorResponse(String error) {
                }

                @Override
                public void onBadResponse() {
                }
            });
        }catch (Exception e){

        }
    }

    private JSONObject buildSuccessParams() {
        JSONObject params = new JSONObject();
        String user_login = login;
        // Read from the static RegisterActivity.corpCode field as it stands when this runs. login
        // must already have been set by validateInputs.
        String corp_code = RegisterActivity.corpCode;

        try {
            params.put("psnId", recordNumber);
            params.put("userName", user_login);
            params.put("corpCd",corp_code);
        } catch (Exception e) {
            Log.d("onErrorResponse", e.toString());
        }

        return params;
    }

    /**
     * Both requests send the same two headers: a JSON content type matching the JSONObject bodies,
     * and a device-type marker.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/json");
        headerParams.put("X-DEVICETYPE", "ANDROID");
        return headerParams;
    }

    /**
     * Body for the registration call. validateInputs must have run first, so that login and
     * password hold the accepted values.
     */
    private JSONObject buildRegisterParams(){
        JSONObject params = new JSONObject();
        try {
            // In org.json, put with a null value removes the key. A null recordNumber or
            // countryCode, as on a launch without extras, is therefore left out of the body rather
            // than sent as null.
            params.put("psnId", recordNumber);
            params.put("userLogin", login);
            params.put("userPwd", password);
            params.put("country", countryCode);
            params.put("application",applicationName);

        } catch (Exception e) {
            Log.d("onErrorResponse", e.toString());
        }

        return params;
    }

    /**
     * Check valid input patterns and display warning checks
     */
    private void updateValidationChecks() {
        // Recomputes every password indicator from the current text on each change.
        String candidate = passwordEditText.getText().toString();
        // Empty text resets these three here. The case and lowercase checks below also fall back
        // to the bullet on an empty string.
        if (candidate.length() == 0){
            repeatCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
            specialCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
            characterCountCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
        }
        String lowerCase = "[a-z]";
        String upperCase = "[A-Z]";
        Pattern lowerCasePattern = Pattern.compile(lowerCase);
        Pattern upperCasePattern = Pattern.compile(upperCase);

        // Shows the check when at least one ASCII letter of either case is present, and the bullet
        // only when there is none. Example: "1234" gives the bullet, "1a" the check.
        if (!lowerCasePattern.matcher(candidate).find() && !upperCasePattern.matcher(candidate).find()){
            caseSensitiveCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
        } else {
            caseSensitiveCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green,getTheme()));
        }

        if (lowerCasePattern.matcher(candidate).find()) {
            lowercaseCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
        } else {
            lowercaseCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
        }

        // The length rule accepts 8 to 14 characters inclusive. Example: 7 characters shows the
        // bullet, 8 the check, 15 the bullet again. The triple-repeat indicator is only updated
        // inside this range, so outside it that indicator keeps its last state unless the text is
        // emptied.
        if (candidate.length() > 7 &&
                candidate.length() < 15 ) {
            characterCountCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green,getTheme()));
            if (InputValidator.hasNoTripleRepeat(candidate)){
                repeatCharCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green,getTheme()));
            } else {
                repeatCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
            }
        } else {
            characterCountCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
        }

        InputValidator.containsSpecialChar(candidate);
        if (InputValidator.containsSpecialChar(candidate)) {
            specialCharCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green,getTheme()));
        } else {
            specialCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
        }

        if (InputValidator.containsDigit(candidate)){
            numberCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green,getTheme()));
        } else {
            numberCheck.setBackground(getResources().getDrawable(R.drawable.bullet,getTheme()));
        }

    }

    /**
     * Returns isValid unchanged when the text contains a lowercase ASCII letter. Otherwise it
     * shows the policy message on both password fields, hides the rule row and returns false.
     * Example: "ABCDEFG1!" returns false.
     */
    private boolean checkPasswordLowercase(String password, boolean isValid) {
        String lowerCase = "[a-z]";
        String upperCase = "[A-Z]";
        Pattern lowerCasePattern = Pattern.compile(lowerCase);
        Pattern upperCasePattern = Pattern.compile(upperCase);

        if (lowerCasePattern.matcher(password).find()) {
            Log.d("checkCaseSensitive: ", "yes");
        } else {
         isValid =   false;
            NetworkUtils.showErrorOnBoth(passwordInputLayout,
                    confirmPasswordInputLayout, passwordEditText,
                    confirmPasswordEditText, getResources().getString(R.string.error_password_policy));
            nonRepeatedCheckLayout.setVisibility(View.GONE);
        }
        return isValid;
    }

    /**
     * Applies the same lowercase test and error display as checkPasswordLowercase. validateInputs
     * passes it the password text, not the confirmation.
     */
    private boolean checkConfirmPasswordLowercase(String password, boolean isValid) {
        String lowerCase = "[a-z]";
        String upperCase = "[A-Z]";
        Pattern lowerCasePattern = Pattern.compile(lowerCase);
        Pattern upperCasePattern = Pattern.compile(upperCase);

        if (lowerCasePattern.matcher(password).find()) {
            Log.d("checkCaseSensitive: ", "yes");
        } else {
         isValid =   false;
            NetworkUtils.showErrorOnBoth(passwordInputLayout,
                    confirmPasswordInputLayout, passwordEditText,
                    confirmPasswordEditText, getResources().getString(R.string.error_password_policy));
            nonRepeatedCheckLayout.setVisibility(View.GONE);
        }
        return isValid;
    }

    /**
     * Method to check if register input is valid.
     * @return true if all inputs are valid, false otherwise
     */
    private boolean validateInputs() {
        // These locals shadow the login and password fields; the fields are assigned through this.
        // here and in the helpers.
        String login = loginEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        // The three blank checks run as separate statements, so a single click marks every empty
        // field, not just the first.
        boolean isLoginValid = validateLogin(login,true);
        boolean isPasswordValid = validatePassword(password,true);
        boolean isConfirmPasswordValid = validateConfirmPassword(confirmPassword,true);
        boolean isLowercaseValid = true;
        boolean isConfirmPasswordEqual = true;
        boolean isPasswordCaseValid = true;
        // The length, match, policy and lowercase checks run only when all three fields are
        // non-blank. Otherwise their flags stay true and the blank-check flags alone decide the
        // result.
        if (isLoginValid && isPasswordValid && isConfirmPasswordValid){
            // The login must exceed six characters, matching the live indicator. A 6-character
            // login is rejected here, and this.login keeps its previous value.
            if ((login.length()) > 6){
                this.login = login;
            } else {
                NetworkUtils.showError(loginInputLayout,
                        loginEditText,
                        getString(R.string.check_login_character_count));
                isLoginValid = false;
            }
           // All three checks run even when an earlier one fails, and each failing check passes
           // its own message to NetworkUtils for the same fields.
           isConfirmPasswordEqual = checkConfirmPassword(password, confirmPassword,true);
           isPasswordCaseValid = checkConfirmPasswordLowercase(password,true);
           isLowercaseValid = checkPasswordLowercase(password,true);
        }
        // True only when every flag is true. Example: matching, policy-compliant passwords with a
        // 5-character login return false.
        return !(!isLoginValid || !isPasswordValid || !isConfirmPasswordValid || !isPasswordCaseValid || !isConfirmPasswordEqual || !isLowercaseValid) && isLoginValid;
    }

    /**
     * Method checks if both password and confirm password fields are equal
     * and meet the password policy
     * @param password Password String.
     * @param confirmPassword Confirm Password String.
     * @param isValid value returned when the check passes
     * @return isValid if both passwords are equal and meet the policy, false otherwise
     */
    private boolean checkConfirmPassword(String password, String confirmPassword, boolean isValid) {
        // Checks run in order: equality, length above seven, the isValidPassword-or-digit test,
        // then triple repeats. The first failure shows its message and skips the rest. There is no
        // upper length bound here, so a 20-character password can pass even though the live
        // indicator shows the bullet for it.
        if (InputValidator.isEqual(confirmPassword, password)) {
            if (confirmPassword.length() > 7) {
                // Fails only when the text both fails InputValidator.isValidPassword and has no
                // digit; either one alone lets it continue. Both inner branches show the same
                // policy message.
                if (!InputValidator.isValidPassword(confirmPassword) &&
                        !InputValidator.containsDigit(confirmPassword)) {
                    if (InputValidator.containsDigit(confirmPassword)) {
                        NetworkUtils.showErrorOnBoth(passwordInputLayout,
                                confirmPasswordInputLayout, passwordEditText,
                                confirmPasswordEditText, getString(R.string.error_password_policy));
                    } else {
                        NetworkUtils.showErrorOnBoth(passwordInputLayout,
                                confirmPasswordInputLayout, passwordEditText,
                                confirmPasswordEditText, getString(R.string.error_password_policy));
                    }
                    isValid = false;
                } else {
                    if (!InputValidator.hasNoTripleRepeat(confirmPassword)){
                        NetworkUtils.showErrorOnBoth(passwordInputLayout,
                                confirmPasswordInputLayout, passwordEditText,
                                confirmPasswordEditText, getString(R.string.error_password_policy));
                        isValid = false;
                    } else {
                        // On full success the confirmation becomes the stored password. It equals
                        // the password text at this point, so the stored value is unchanged in
                        // substance.
                        this.password = confirmPassword;
                    }
                }
            } else {
                NetworkUtils.showErrorOnBoth(passwordInputLayout,
                        confirmPasswordInputLayout, passwordEditText,
                        confirmPasswordEditText, getString(R.string.error_password_policy));
                isValid = false;
            }
        } else {
            NetworkUtils.showErrorOnBoth(passwordInputLayout,
                    confirmPasswordInputLayout, passwordEditText,
                    confirmPasswordEditText, getString(R.string.error_msg_confirm_password));
            isValid = false;
        }
        return isValid;
    }

    /**
     *  Checks if password input block is empty
     * @param pw : password string
     * @param isValid : flag
     * @return boolean value
     */
    private boolean validatePassword(String pw, boolean isValid) {
        // Stores any non-blank text right away, even if other checks fail later.
        if (InputValidator.isNotBlank(pw)) {
            this.password = pw;
        } else {
            NetworkUtils.showError(passwordInputLayout,
                    passwordEditText,
                    getString(R.string.error_msg_choose_password));
            isValid = false;
        }
        return isValid;
    }

    /**
     *  Checks if confirm password input block is empty
     * @param confirmPw : confirm password string
     * @param isValid : flag
     * @return boolean value
     */
    private boolean validateConfirmPassword(String confirmPw, boolean isValid) {
        if (InputValidator.isNotBlank(confirmPw)) {
            // Overwrites this.password with the confirmation, so after both blank checks the field
            // holds the confirmation text even when the two entries differ.
            this.password = confirmPw;
        } else {
            NetworkUtils.showError(confirmPasswordInputLayout,
                    confirmPasswordEditText,
                    getString(R.string.error_msg_choose_confirm_password));
            isValid = false;
        }
        return isValid;
    }

    /**
     *  Checks if login input block is empty
     * @param login : login string
     * @param isValid : flag
     * @return boolean value
     */
    private boolean validateLogin(String login, boolean isValid) {
        // Rejects only blank input; the length rule is applied later in validateInputs.
        if (!InputValidator.isNotBlank(login)) {
            NetworkUtils.showError(loginInputLayout,
                    loginEditText,
                    getString(R.string.error_msg_choose_login));
            isValid = false;
        }
        return isValid;
    }
}
