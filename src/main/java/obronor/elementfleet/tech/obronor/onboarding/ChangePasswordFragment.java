/*
 * Lets a signed-in user change their password. onCreateView reads the user name and login from the
 * arguments or saved state, applies the stored language, binds the form views and loads the stored
 * auth token and login through one of two cipher helpers chosen by Android version. While the new
 * password is typed, a text watcher recolours the requirement bullets. On submit, validateInputs
 * runs the field checks, which also copy accepted text into the currentPassword and newPassword
 * fields that buildRequestBody later reads. submitPasswordChange posts the JSON body with
 * buildHeaders and maps the response Status to a success dialog or an inline error. A 401 or auth
 * failure opens a Touch ID prompt whose success callback reloads the token and sends the request
 * again.
 */
package obronor.elementfleet.tech.obronor.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.elementfleet.obronor.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class ChangePasswordFragment extends Fragment implements TouchIdListener {

    /**
     * Each TextInputLayout wraps the matching EditText below and shows that field's error through
     * the NetworkUtils helpers; touching the field clears the error.
     */
    private TextInputLayout currentPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    private EditText currentPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Button submitButton;
    /**
     * Shared message line for network, server and response errors. It is hidden again whenever a
     * field is touched or submit is pressed.
     */
    private TextView errorMessageView;

    /**
     * Requirement bullet views that updateRequirementIndicators switches between a black bullet
     * and a green checkmark drawable.
     */
    private View repeatCharCheck;
    /**
     * Turns green when InputValidator.containsSpecialChar matches the new password text.
     */
    private View forgotPasswordSpecialCharCheck;
    /**
     * Driven by the lowercase-letter test in updateRequirementIndicators.
     */
    private View specialCharCheck;
    private View characterCountCheck;
    private View caseSensitiveCheck;
    private View numberCheck;
    /**
     * Host activity callback. onAttach sets it only when the context implements
     * NotificationListener, and onDetach clears it. onCreateView calls it with no null check, so
     * the host must implement the interface.
     */
    private NotificationListener homeListener;
    /**
     * Hint block shown when any password field is touched and hidden whenever an error is
     * displayed, so the hint and an error never show together.
     */
    private LinearLayout mayNotUseLayout;
    /**
     * applyLocale overwrites this with the stored dialect code, so the value read from the
     * arguments is replaced before use.
     */
    private String language;
    private String userName;
    /**
     * Session token decrypted from shared preferences. It is sent as the X-AUTH-ST header and
     * re-read in onTouchIdSuccess.
     */
    private String authToken;
    /**
     * Taken first from the arguments or saved state, then replaced by the decrypted stored value.
     * It is sent as the X-USER header and as the userName body field.
     */
    private String userLogin;
    /**
     * Set only by the validators: currentPassword by validateCurrentPassword, and newPassword by
     * whichever validator ran last. Both are read by buildRequestBody.
     */
    private String currentPassword;
    private String newPassword;


    /**
     * The framework recreates fragments through an empty public constructor, so data is passed in
     * the arguments Bundle instead.
     */
    public ChangePasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens, so the form
        // layout keeps its size.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Sets the host's title to the change-password string. This relies on homeListener having
        // been set in onAttach, which runs before onCreateView.
        homeListener.updateState(getResources().getString(R.string.change_password), true);

        // On first creation the values come from the arguments Bundle. On recreation they come
        // from the state saved in onSaveInstanceState, which omits language because applyLocale
        // reloads it.
        if (savedInstanceState == null) {
            Bundle data = this.getArguments();
            if (data == null) {
                userName = null;
                language = null;
                userLogin = null;
            } else {
                userName = data.getString("username");
                language = data.getString("language");
                userLogin = data.getString("login");
            }
        } else {
            // The values were stored with putString and are read back with getSerializable and a
            // cast. A String is Serializable, so the same value comes back.
            userName = (String) savedInstanceState.getSerializable("username");
            userLogin = (String) savedInstanceState.getSerializable("login");
        }

        // The locale is applied before inflating so that the inflated layout resolves its strings
        // in the chosen language.
        applyLocale();

        View v = inflater.inflate(R.layout.fragment_change_password, container, false);
        currentPasswordLayout = (TextInputLayout) v.findViewById(R.id.setting_input_change_pass_current_password);
        newPasswordLayout = (TextInputLayout) v.findViewById(R.id.setting_change_pass_input_enter_new_password);
        confirmPasswordLayout = (TextInputLayout) v.findViewById(R.id.setting_change_pass_input_confirm_password);
        currentPasswordEdit = (EditText) v.findViewById(R.id.setting_edt_change_pass_current_password);
        newPasswordEdit = (EditText) v.findViewById(R.id.setting_change_pass_edt_new_password);
        confirmPasswordEdit = (EditText) v.findViewById(R.id.setting_change_pass_edt_confirm_password);
        errorMessageView = (TextView) v.findViewById(R.id.changepwd_tv_error_msg_prompt);
        submitButton = (Button) v.findViewById(R.id.setting_change_pass_btn_chnage_pass);
        characterCountCheck = v.findViewById(R.id.setting_change_pass_check_character_count);
        specialCharCheck = v.findViewById(R.id.setting_change_pass_check_password_special_char);
        repeatCharCheck = v.findViewById(R.id.setting_change_pass_check_password_repeat_char);
        caseSensitiveCheck = v.findViewById(R.id.setting_change_pass_v_case_sensitive);
        mayNotUseLayout = (LinearLayout) v.findViewById(R.id.setting_ll_change_pass_may_not_used);

        // The number and special-character bullets use these ids. They must also exist in
        // fragment_change_password, or findViewById returns null and the setBackground calls in
        // updateRequirementIndicators throw.
        forgotPasswordSpecialCharCheck = v.findViewById(R.id.activity_forgot_password_change_pass_check_password_special_char);
        numberCheck = v.findViewById(R.id.activity_forgot_password_change_pass_check_number);
        // Listeners are wired only after every view field above is bound, because their callbacks
        // use those fields.
        setupListeners();
        // The preference keys are stored encrypted, so each lookup first encrypts the plain key
        // name, then decrypts the stored value. API levels O_MR1 and newer use AesIvCipher, and
        // older ones use AesKeyCipher. A missing key falls back to the shown default, which is
        // still passed through decryptString.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                    authToken = AesIvCipher.decryptString("AES", sharedPreferences
                            .getString(AesIvCipher.encryptString("AES", "stToken"), ""));
                    userLogin = AesIvCipher.decryptString("AES", sharedPreferences
                            .getString(AesIvCipher.encryptString("AES", "login"), "login"));
                } else {
                    authToken = AesKeyCipher.decryptString("AES", sharedPreferences
                            .getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                    userLogin = AesKeyCipher.decryptString("AES", sharedPreferences
                            .getString(AesKeyCipher.encryptString("AES", "login"), "login"));
                }

            }

        } catch (Exception e) {
            // A decryption failure is only logged. authToken and userLogin keep whatever was
            // assigned before the failure, so a later request may carry null header values.
            Log.d("DecryptionEx:", e.toString());
        }

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only username and login are saved, and these are the two keys the restore branch in
        // onCreateView reads back.
        super.onSaveInstanceState(outState);
        outState.putString("username", userName);
        outState.putString("login", userLogin);
    }

    /**
     * Apply the correct locale based on user setting
     */
    private void applyLocale() {
        // Reads the dialect code from shared preferences, or an empty string when it is unset,
        // which falls through to English below.
        language = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).
                getString("phhDialectCd", "");
        String languageCode = "";

        // if user has selected French...
        if (language.equalsIgnoreCase("3")) {
            languageCode = "fr";
        }
        // if user has selected Spanish...
        else if (language.equalsIgnoreCase("5")) {
            languageCode = "es";
        }
        // *English is the default language*
        else {
            languageCode = "en";
        }

        Locale myLocale = new Locale(languageCode);
        // Setting the JVM default locale also affects locale-dependent formatting elsewhere in the
        // process, not only this screen.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        // API 24 and newer use setLocale, while older versions assign the deprecated locale field.
        // Both paths then push the config into the base context's resources.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            config.setLocale(myLocale);
            // The base context's resources are updated in place so the inflated layout uses the
            // chosen locale.
            getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
        } else {
            config.locale = myLocale;
            getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
        }
    }

    private void setupListeners() {
        // Touching a field clears its error, makes it focusable in touch mode again, hides the
        // shared error line and shows the hint. Returning false lets the EditText still handle the
        // touch normally.
        currentPasswordEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                currentPasswordLayout.setErrorEnabled(false);
                currentPasswordEdit.setFocusableInTouchMode(true);
                errorMessageView.setVisibility(View.GONE);
                mayNotUseLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });
        newPasswordEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                newPasswordLayout.setErrorEnabled(false);
                newPasswordEdit.setFocusableInTouchMode(true);
                errorMessageView.setVisibility(View.GONE);
                mayNotUseLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // beforeTextChanged sees the text before the edit, so the three bullets reset to black
        // when typing starts in an empty field. afterTextChanged then recomputes every bullet from
        // the final text.
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0) {
                    repeatCharCheck.setBackground(getResources().
                            getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
                    specialCharCheck.setBackground(getResources().
                            getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
                    characterCountCheck.setBackground(getResources().
                            getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRequirementIndicators();
            }
        });

        // Same reset as the other fields. setFocusableInTouchMode(true) also makes this field
        // focusable again after the Done action cleared it.
        confirmPasswordEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                confirmPasswordLayout.setErrorEnabled(false);
                confirmPasswordEdit.setFocusableInTouchMode(true);
                errorMessageView.setVisibility(View.GONE);
                mayNotUseLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // On Done the keyboard is hidden and the confirm field is made unfocusable, so it takes no
        // input until touched again. Returning false lets the default Done handling continue.
        confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager =
                            (InputMethodManager) getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getSystemService can return null, hence the guard before hiding the
                    // keyboard.
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    confirmPasswordEdit.setFocusable(false);
                }
                return false;
            }
        });

        // Change password button is clicked
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any old message first. validateInputs shows its own field errors, and
                // connectivity is checked only when validation passes; no network is reported with
                // the server_issue string.
                errorMessageView.setVisibility(View.GONE);
                if(validateInputs()){
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        errorMessageView.setVisibility(View.GONE);
                        submitPasswordChange();
                    } else {
                        mayNotUseLayout.setVisibility(View.GONE);
                        errorMessageView.setVisibility(View.VISIBLE);
                        errorMessageView.setText(R.string.server_issue);
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a NotificationListener host sets homeListener. Otherwise it stays null and just a
        // log line is written.
        if (context instanceof NotificationListener) {
            homeListener = (NotificationListener) context;
        } else {
            Log.d(context.toString(), " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Releases the listener when this fragment is detached
     */
    @Override
    public void onDetach() {
        super.onDetach();
        homeListener = null;
    }

    /**
     * Check each checkbox icon if the requirements are met
     */
    private void updateRequirementIndicators() {
        // Every check runs on the full current text each time, so the bullets reflect the whole
        // password rather than the latest keystroke.
        String text = newPasswordEdit.getText().toString();

        // Empty text resets three bullets here, and the checks below then set them again from the
        // same empty text.
        if (text.length() == 0) {
            repeatCharCheck.setBackground(getResources().
                    getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
            specialCharCheck.setBackground(getResources().
                    getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
            characterCountCheck.setBackground(getResources().
                    getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
        }

        /* PATTERNS */
        Pattern containsLowerCase = Pattern.compile("[a-z]");
        // Both patterns are compiled on every text change and match only ASCII letters.
        Pattern containsUpperCase = Pattern.compile("[A-Z]");

        // Check if entered password contains any letter or not
        if (!containsLowerCase.matcher(text).find() && !containsUpperCase.matcher(text).find()) {
            caseSensitiveCheck.setBackground(getResources().
                    getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
        } else {
            caseSensitiveCheck.setBackground(getResources().
                    getDrawable(R.drawable.checkmark_green, getActivity().getTheme()));
        }

        // Check if the entered password contains a lowercase letter
        if (containsLowerCase.matcher(text).find()) {
            specialCharCheck.setBackground(getResources().
                    getDrawable(R.drawable.checkmark_green, getActivity().getTheme()));
        } else {
            specialCharCheck.setBackground(getResources().
                    getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
        }
        // Check if the entered password contains number or not
        if(InputValidator.containsDigit(text)){
            numberCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getActivity().getTheme()));
        }
        else {
            numberCheck.setBackground(getResources().
                    getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
        }
        // Check if the entered password contains a special character or not
        if (InputValidator.containsSpecialChar(text)) {
            forgotPasswordSpecialCharCheck.setBackground(getResources().
                    getDrawable(R.drawable.checkmark_green, getActivity().getTheme()));
        } else {
            forgotPasswordSpecialCharCheck.setBackground(getResources().
                    getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
        }

        // The length rule is 8 to 14 characters inclusive: 7 characters is black, 8 and 14 are
        // green, and 15 is black.
        if (text.length() > 7 && text.length() < 15) {
            characterCountCheck.setBackground(getResources().
                    getDrawable(R.drawable.checkmark_green, getActivity().getTheme()));

            // The repeat bullet is updated only inside the length range. Outside it, the bullet
            // keeps its last colour unless the text is empty.
            if (InputValidator.hasNoTripleRepeat(text)) {
                repeatCharCheck.setBackground(getResources().
                        getDrawable(R.drawable.checkmark_green, getActivity().getTheme()));
            } else {
                repeatCharCheck.setBackground(getResources().
                        getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
            }

        } else {
            characterCountCheck.setBackground(getResources().
                    getDrawable(R.drawable.bullet_black, getActivity().getTheme()));
        }

    }

    

    /**
     * Validates all the password fields
     */
    public boolean validateInputs() {

        // Reads all three fields afresh on every submit, so the checks always use what is on
        // screen now.
        String currentPassword = currentPasswordEdit.getText().toString();
        String newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();

        // Every field validator runs even if an earlier one fails, so all blank fields show their
        // errors together. The true arguments are the results each validator returns when its own
        // check passes.
        boolean isCurrentPasswordVal = validateCurrentPassword(currentPassword, true);
        boolean isNewPasswordVal = validateNewPassword(newPassword, true);
        boolean isConfirmPasswordVal = validateConfirmField(confirmPassword, true);
        boolean isNewPasswordPairsVal = true;
        boolean isAllFieldsVal = true;

        // The lowercase and pair checks run only when all three fields are non-blank, so a blank
        // field doesn't also trigger a policy error.
        if (isConfirmPasswordVal && isNewPasswordVal && isCurrentPasswordVal) {
            isAllFieldsVal = validateLowerCase(newPassword, true);
            isNewPasswordPairsVal = validateConfirmPassword(newPassword, confirmPassword, true);
        }

        // For example, new "PASSWORD1" fails the lowercase check, and new "abcdefgh" with confirm
        // "abcdefgi" fails the equality check and shows the confirm-password error on both fields.
        if (isAllFieldsVal && isCurrentPasswordVal && isNewPasswordVal && isConfirmPasswordVal && isNewPasswordPairsVal) {
            Log.d("validateParameters: ", "Auth correct");
            return true;
        } else {
            return false;
        }

    }

    /**
     * Verify that the new password contains a lowercase letter
     */
    private boolean validateLowerCase(String newPassword, boolean isAllFieldsVal) {

        // Starts from the caller's value, so a passing check returns that value unchanged.
        boolean passwordCheck = isAllFieldsVal;
        /* PATTERNS */
        Pattern containsLowerCase = Pattern.compile("[a-z]");

        // Only lowercase a to z counts. For example, "ABCDEFGH1" fails here, and both the new and
        // confirm fields show the policy error.
        if (containsLowerCase.matcher(newPassword).find()) {
            Log.d("checkCaseSensitive: ", "yes");
        } else {
            passwordCheck = false;
            mayNotUseLayout.setVisibility(View.GONE);
            NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordEdit, confirmPasswordEdit, getResources().getString(R.string.error_password_policy));
        }
        return passwordCheck;
    }

    /**
     * Verify if the new password matches the confirmed password
     *
     * @param newPassword         string containing the password retrieved from the new password field
     * @param confirmPassword     string containing the password retrieved from the confirm password field
     * @param isNewPasswordPairVal boolean retaining the validation of the password pair
     * @return boolean indicating the password is confirmed
     */


    private boolean validateConfirmPassword(String newPassword, String confirmPassword, boolean isNewPasswordPairVal) {
        // Starts as false, so a blank confirm field always fails. Otherwise
        // validateNewPasswordPair decides, and a pass returns the caller's flag.
        boolean passwordCheck = false;
        if (InputValidator.isNotBlank(confirmPassword)) {
            passwordCheck = validateNewPasswordPair(newPassword, confirmPassword, true);
        } else {
            mayNotUseLayout.setVisibility(View.GONE);
            NetworkUtils.showError(confirmPasswordLayout, confirmPasswordEdit, getResources().getString(R.string.error_msg_choose_confirm_password));
        }
        if (passwordCheck) {
            return isNewPasswordPairVal;
        } else {
            return false;
        }
    }

    private boolean validateNewPasswordPair(String newPassword, String confirmPassword, boolean isNewPasswordPairVal) {
        // Checks run in order: equality, length over 7, InputValidator.isValidPassword, then no
        // triple repeat. The first failure decides which message both fields show.
        boolean passwordCheck = false;
        String passwordPolicyMsg = getResources().getString(R.string.error_password_policy);

        if (InputValidator.isEqual(newPassword, confirmPassword)) {
            // Length over 7 means at least 8 characters. Unlike the indicator bullet, this check
            // has no upper bound of 14.
            if (newPassword.length() > 7) {
                if (InputValidator.isValidPassword(newPassword)) {
                    if (InputValidator.hasNoTripleRepeat(newPassword)) {
                        // Only a fully accepted pair reaches this line, so newPassword holds the
                        // agreed value whenever validation passes.
                        this.newPassword = newPassword;
                        passwordCheck = isNewPasswordPairVal;
                    } else {
                        mayNotUseLayout.setVisibility(View.GONE);
                        NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordEdit, confirmPasswordEdit, passwordPolicyMsg);
                    }
                } else {
                    mayNotUseLayout.setVisibility(View.GONE);
                    NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordEdit, confirmPasswordEdit, passwordPolicyMsg);
                }
            } else {
                mayNotUseLayout.setVisibility(View.GONE);
                NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordEdit, confirmPasswordEdit, getResources().getString(R.string.error_msg_min_length));
            }
        } else {
            mayNotUseLayout.setVisibility(View.GONE);
            NetworkUtils.showErrorOnBoth(newPasswordLayout, confirmPasswordLayout, newPasswordEdit, confirmPasswordEdit, getResources().getString(R.string.error_msg_confirm_password));
        }

        return passwordCheck;

    }

    private boolean validateNewPassword(String newPassword, boolean isNewPasswordVal) {
        // Blank text fails with the choose-new-password message. Non-blank text is stored in
        // newPassword, which validateConfirmField then overwrites.
        boolean passwordCheck = isNewPasswordVal;
        if (InputValidator.isNotBlank(newPassword)) {
            this.newPassword = newPassword;
        } else {
            mayNotUseLayout.setVisibility(View.GONE);
            NetworkUtils.showError(newPasswordLayout, newPasswordEdit, getResources().getString(R.string.error_msg_choose_new_password));
            passwordCheck = false;
        }
        return passwordCheck;
    }

    private boolean validateConfirmField(String confirmPassword, boolean isConfirmPasswordVal) {
        boolean passwordCheck = isConfirmPasswordVal;
        // Also stores the confirm text in newPassword. Because validateInputs runs this after
        // validateNewPassword, newPassword holds the confirm text until validateNewPasswordPair
        // stores the matched value.
        if (InputValidator.isNotBlank(confirmPassword)) {
            this.newPassword = confirmPassword;
        } else {
            mayNotUseLayout.setVisibility(View.GONE);
            NetworkUtils.showError(confirmPasswordLayout, confirmPasswordEdit, getResources().getString(R.string.error_msg_choose_confirm_password));
            passwordCheck = false;
        }
        return passwordCheck;
    }


    private boolean validateCurrentPassword(String currentPassword, boolean isCurrentPasswordVal) {
        boolean passwordCheck = isCurrentPasswordVal;
        // A non-blank current password is kept for the request body, while a blank one shows the
        // choose-current-password error.
        if (InputValidator.isNotBlank(currentPassword)) {
            this.currentPassword = currentPassword;
        } else {
            mayNotUseLayout.setVisibility(View.GONE);
            NetworkUtils.showError(currentPasswordLayout, currentPasswordEdit, getResources().getString(R.string.error_msg_choose_current_password));
            passwordCheck = false;
        }
        return passwordCheck;
    }

    /**
     * Assembles the headers that will be included with the request.
     *
     * @return <code>HashMap</code> containing key-value pairs of the headers
     */
    private HashMap<String, String> buildHeaders() {
        // A new map is built for each request. Content-Type marks the JSON body, and the token and
        // login come from the values decrypted in onCreateView or onTouchIdSuccess.
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-Type", "application/json");
        headers.put("X-AUTH-ST", authToken);
        headers.put("X-USER", userLogin);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * Assembles the parameters for the request as a JSON <code>Object</code>.
     *
     * @return <code>JSONObject</code> containing the parameters for the request
     */
    private JSONObject buildRequestBody() {
        JSONObject request = new JSONObject();

        try {
            // userName carries the login id, while realUserName carries the user name from the
            // arguments. Both password fields come from the last validateInputs run, and a failed
            // put is only logged, leaving a partial body.
            request.put("userName", userLogin);
            request.put("crntPswd", currentPassword);
            request.put("realUserName", userName);
            request.put("pswd", newPassword);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }

        return request;
    }

    @Override
    public void onTouchIdSuccess() {
        // Called by the Touch ID dialog after a successful check. It re-reads only the token, not
        // the login, and then resends the request with the stored password values.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {

            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                    authToken = AesIvCipher.decryptString("AES", sharedPreferences
                            .getString(AesIvCipher.encryptString("AES", "stToken"),""));
                } else {
                    authToken = AesKeyCipher.decryptString("AES", sharedPreferences
                            .getString(AesKeyCipher.encryptString("AES", "stToken"),""));
                }

            }

        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        // Runs even if decryption failed, in which case the previous authToken is sent again.
        submitPasswordChange();
    }

    /**
     * Hide the progress dialog when touch id fails
     */
    @Override
    public void onTouchIdFailure() {
        // Dismisses the progress dialog that showTouchIdPrompt opened. Only this method
        // null-checks getInstance.
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Send password change request to the API.
     */
    private void submitPasswordChange() {
        // A progress dialog covers the request, and each response callback dismisses it.
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper = new RequestHelper(getContext());

        try {
            if (false) {
                throw (AuthFailureError) null;
            }
            // The body and headers are built at send time from the current field values.
            requestHelper.requestString(Request.Method.POST, "https://api.driver-portal.example/v2.0/service/data/personalize/rec/password/update", buildRequestBody(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    JSONObject responseObject;

                    try {
                        responseObject = new JSONObject(response);
                        // getString throws JSONException when Status is missing, which lands in
                        // the catch below and shows the generic message.
                        String serverVal = responseObject.getString("Status");

                        // SUCCESS opens the success dialog, USED reports a reused password, FAIL
                        // with MessageCode "1" reports a wrong current password, and any other
                        // FAIL shows the policy error. Any other status leaves the screen
                        // unchanged apart from the dismissed progress dialog.
                        if (serverVal.equals("SUCCESS")) {

                            showSuccessDialog();
                        } else {
                            if (responseObject.optString("Status").equals("USED")) {
                                errorMessageView.setVisibility(View.VISIBLE);
                                errorMessageView.setText(getResources().getString(R.string.error_msg_used_password));
                                mayNotUseLayout.setVisibility(View.GONE);

                            } else {
                                if (responseObject.getString("Status").equals("FAIL")) {
                                    if (responseObject.getString("MessageCode").equals("1")) {
                                        NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.current_pwd_incorrect));
                                        errorMessageView.setVisibility(View.VISIBLE);
                                        mayNotUseLayout.setVisibility(View.GONE);

                                    } else {
                                        NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_password_policy));
                                        errorMessageView.setVisibility(View.VISIBLE);
                                        mayNotUseLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("Exception", e.toString());
                        errorMessageView.setVisibility(View.VISIBLE);
                        errorMessageView.setText(R.string.something_went_wrong);
                        mayNotUseLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onErrorResponse(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Only an error text containing "401" or "AuthFailureError" leads to the Touch
                    // ID prompt. Other errors just dismiss the progress dialog and show no
                    // message.
                    if (response.contains("401") || response.contains("AuthFailureError")) {
                        showTouchIdPrompt();
                    }
                }

                @Override
                public void onBadResponse() {
                    // A bad response only dismisses the progress dialog, with no message to the
                    // user.
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        }catch (AuthFailureError e) {
            // Reached if the request call raises AuthFailureError; this shows the change-password
            // error and hides the hint.
            ProgressDialogHelper.getInstance().dismiss();
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(R.string.change_pwd_error);
            mayNotUseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the Touch Id prompt to the driver
     */
    private void showTouchIdPrompt() {
        // The progress dialog is shown again while the Touch ID dialog opens. onTouchIdSuccess
        // then resubmits, or onTouchIdFailure dismisses it.
        ProgressDialogHelper.getInstance().show(getContext());
        DialogFragment newFragment;
        // Passes this fragment as the TouchIdListener, so the dialog's result comes back through
        // onTouchIdSuccess or onTouchIdFailure.
        newFragment = TouchIdLoginFragment.newInstance(this);
        newFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        if(newFragment.isVisible()){
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Shows the successful password change dialog to the driver
     */
    private void showSuccessDialog() {
        // The dialog can't be closed with back or an outside tap. Only OK closes it, which pops
        // this fragment off the back stack and returns to the previous screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setMessage(getResources().
                getString(R.string.your_password_hasbeen_changed_successfully));
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // getButton returns null until show() has created the dialog's views, so the button colour
        // is applied after this call.
        dialog.show();

        // Colours the dialog's negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
    }
}
