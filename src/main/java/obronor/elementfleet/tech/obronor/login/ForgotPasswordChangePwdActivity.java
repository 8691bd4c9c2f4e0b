/*
 * Runs the last step of password recovery: the user types a new password twice, watches policy
 * indicators update on each edit, and submits the password to a recovery endpoint. onCreate reads
 * username, xuser and xToken from the intent or saved state, then binds the views before wiring
 * listeners, because the listeners use the bound fields. On the button click, validateForm runs
 * the checks, and as a side effect they leave the accepted text in the password field.
 * submitPasswordChange then sends username, password and a stored device id, with xToken and xUser
 * as headers. The server's Status decides whether to return to LoginActivity or to show an error
 * in tvErrorMsg.
 */
package obronor.elementfleet.tech.obronor.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.elementfleet.obronor.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class ForgotPasswordChangePwdActivity extends Activity {
    private TextInputLayout textInputLayoutEnterNewPass;
    private TextInputLayout textInputLayoutConfirmPass;
    private EditText edtTextEnterNewPass;
    private EditText getEdtTextConfirmPass;
    private Button btnChangePass;
    LinearLayout notUseLayout;
    private TextView tvErrorMsg, tvHead, tvPageCount;
    private View characterCountCheck,specialCharCheck,repeatCharCheck,caseSensitiveCheck,lowercaseCheck,numberCheck;
    /**
     * password is written only by the validators and read by buildRequestBody. xUser and xToken
     * come from the intent and are sent as headers. fromTouchIdFlag is read from shared
     * preferences in onCreate.
     */
    private String password,username,xUser,xToken,fromTouchIdFlag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_change_pwd);
        // A null bundle means a fresh start, so values come from the intent; on recreation they
        // come from what onSaveInstanceState stored. When the intent has no extras, xToken keeps
        // its default of null, like the two fields set here.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                username = null;
                xUser=null;

            } else {
                username = extras.getString("username");
                xUser=extras.getString("xuser");
                xToken=extras.getString("xToken");
            }
        } else {
            // These keys must match the putString calls in onSaveInstanceState; a String is
            // Serializable, so the cast back succeeds.
            username = (String) savedInstanceState.getSerializable("username");
            xUser= (String) savedInstanceState.getSerializable("xuser");
            xToken=(String) savedInstanceState.getSerializable("xToken");

        }
        bindViews();
        initListeners();
        // The default of "" keeps fromTouchIdFlag non-null, so the equalsIgnoreCase call in the
        // success dialog cannot throw.
        fromTouchIdFlag = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString("FromTouchIdForgotAuth", "");

    }

    private void initListeners() {


        /**
         * set change password highlite
         */
        tvHead.setTextColor(getResources().getColor(R.color.color_secondary_green,getTheme()));
        tvPageCount.setTextColor(getResources().getColor(R.color.color_secondary_green,getTheme()));
        tvPageCount.setBackground(getResources().getDrawable(R.drawable.holo_circle_green_forgot_password,getTheme()));
        // Returning false lets the EditText still handle the touch (focus, cursor), while the
        // listener shows notUseLayout and clears any earlier error on this field.
        edtTextEnterNewPass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                notUseLayout.setVisibility(View.VISIBLE);
                NetworkUtils.clearError(textInputLayoutEnterNewPass, edtTextEnterNewPass, tvErrorMsg);
                return false;
            }
        });
        getEdtTextConfirmPass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                notUseLayout.setVisibility(View.VISIBLE);
                NetworkUtils.clearError(textInputLayoutConfirmPass, getEdtTextConfirmPass, tvErrorMsg);
                return false;
            }
        });

        // Returning false leaves the default editor action handling in place after NetworkUtils
        // has handled the key code.
        getEdtTextConfirmPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                NetworkUtils.handleEditorAction(keyCode, getEdtTextConfirmPass, ForgotPasswordChangePwdActivity.this);
                return false;
            }
        });

        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the last server or network message before a new attempt, so it does not
                // stay on screen next to fresh field errors.
                tvErrorMsg.setVisibility(View.GONE);
                if (validateForm()) {
                    if (NetworkUtils.isNetworkAvailable(ForgotPasswordChangePwdActivity.this)) {
                        submitPasswordChange();
                    } else {
                        // notUseLayout is hidden whenever tvErrorMsg shows a message, here and in
                        // every failure path of submitPasswordChange.
                        notUseLayout.setVisibility(View.GONE);
                        NetworkUtils.showMessage(tvErrorMsg, getResources().getString(R.string.error_check_network));
                    }
                }
            }
        });

        edtTextEnterNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged sees the text as it was before the edit, so this resets three
                // indicators when the field was empty as typing starts.
                if (s.length() == 0) {
                    repeatCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
                    specialCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
                    characterCountCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
                }


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs all indicator checks against the whole current text, not
                // against the changed part.
                updatePasswordChecks();

            }
        });

    }

    private void updatePasswordChecks() {

        String pass = edtTextEnterNewPass.getText().toString();

        // The length and special-character indicators are set again below in every case.
        // repeatCharCheck is set only when the length is in range, so for other lengths this
        // empty-text reset is the only place it returns to a bullet.
        if (pass.length() == 0) {
            repeatCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
            specialCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
            characterCountCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
        }
        // Patterns are compiled on each call, i.e. once per keystroke; each matcher searches
        // anywhere in the string.
        Pattern patLower = Pattern.compile("[a-z]");
        Pattern patUpper = Pattern.compile("[A-Z]");
        // Turns green for a letter of either case. Example: "ABC" turns this indicator green but
        // leaves lowercaseCheck as a bullet.
        if (patLower.matcher(pass).find() || patUpper.matcher(pass).find())
            caseSensitiveCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
        else
            caseSensitiveCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
        if (patLower.matcher(pass).find()) {
            lowercaseCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
        } else
            lowercaseCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));

        // Accepts lengths 8 to 14 inclusive. "abcdefgh" (8) passes, while a 15-character password
        // turns the indicator back to a bullet.
        if (pass.length() > 7 && pass.length() < 15) {
            characterCountCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));

            if (InputValidator.hasNoTripleRepeat(pass))
                repeatCharCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
            else
                repeatCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
        } else
            characterCountCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));

        InputValidator.containsSpecialChar(pass);

        // Green when InputValidator reports a special character; the call on the line above has no
        // effect on the display.
        if (InputValidator.containsSpecialChar(pass))
            specialCharCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
        else
            specialCharCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));
        if (InputValidator.containsDigit(pass))
            numberCheck.setBackground(getResources().getDrawable(R.drawable.checkmark_green, getTheme()));
        else
            numberCheck.setBackground(getResources().getDrawable(R.drawable.bullet, getTheme()));


    }

    /**
     * The caller passes true. The method returns that value unchanged if at least one a-z letter
     * exists; otherwise it returns false and puts the policy error on both fields. Example:
     * "ABCDEFG1" fails here.
     */
    private boolean validateLowercase(String password, boolean ret) {
        Pattern patLower = Pattern.compile("[a-z]");


            Matcher hasLowercase = patLower.matcher(password);

            if (hasLowercase.find()) {
                Log.d("checkCaseSensitive: ", "yes");
            } else {
                ret = false;
                NetworkUtils.showErrorOnBoth(textInputLayoutEnterNewPass, textInputLayoutConfirmPass, edtTextEnterNewPass, getEdtTextConfirmPass, getResources().getString(R.string.error_password_policy));
            }

        return ret;
    }

    /**
     * Both blank checks run before anything else, so both empty fields can show their own errors
     * in one click. The match, lowercase and policy checks run only when both are non-blank.
     * Example: new "Abcdefg1" with an empty confirm gives retConfirm false, skips the rest and
     * returns false. Each validator takes true and returns it or false, so the result is the AND
     * of all checks.
     */
    public boolean validateForm() {
        boolean retNew = true;
        boolean retConfirm = true;
        boolean retMatch = true;
        boolean retCaseSens = true;
        boolean retLowercase = true;
        String passNew = edtTextEnterNewPass.getText().toString();
        String passConfirm = getEdtTextConfirmPass.getText().toString();

        retNew = validateNewPassword(passNew, retNew);
        retConfirm = validateConfirmPassword(passConfirm, retConfirm);
        if (retNew && retConfirm) {
            retMatch = validatePasswordMatch(passConfirm, passNew, retMatch);
            retCaseSens = validateCaseSensitive(passNew, retCaseSens);
            retLowercase=validateLowercase(passNew,retLowercase);
        }
        return retNew && retConfirm && retMatch && retCaseSens&&retLowercase;
    }

    /**
     * Despite building an uppercase pattern, the result depends only on whether an a-z letter is
     * found. On failure it returns false and shows the policy message on both fields.
     */
    private boolean validateCaseSensitive(String password, boolean ret) {
        Pattern patLower = Pattern.compile("[a-z]");
        Pattern patUpper = Pattern.compile("[A-Z]");


            if(patLower.matcher(password).find())
            {
                Log.d("checkCaseSensitive: ","yes");
            }
            else {
                ret = false;
                NetworkUtils.showErrorOnBoth(textInputLayoutEnterNewPass, textInputLayoutConfirmPass, edtTextEnterNewPass, getEdtTextConfirmPass, getResources().getString(R.string.error_password_policy));
            }

        return ret;
    }

    /**
     * Checks run in a fixed order: equality, then length over 7, then isValidPassword or a digit,
     * then no triple repeat. Only a password that passes all four is stored in password. A
     * mismatch gives the confirm message, a short password gives the minimum-length message, and
     * the rest give the policy message. Example: "abcdefg1" in both fields passes length 8 and the
     * digit test, then depends on hasNoTripleRepeat.
     */
    private boolean validatePasswordMatch(String passConfirm, String pass, boolean ret) {
        if (InputValidator.isEqual(pass, passConfirm)) {
            if (pass.length() > 7) {
                if (InputValidator.isValidPassword(pass) || InputValidator.containsDigit(pass)) {
                    if (InputValidator.hasNoTripleRepeat(pass)) {
                        password = pass;
                    } else {
                        ret = false;
                        NetworkUtils.showErrorOnBoth(textInputLayoutEnterNewPass, textInputLayoutConfirmPass, edtTextEnterNewPass, getEdtTextConfirmPass, getResources().getString(R.string.error_password_policy));
                    }
                } else {
                    ret = false;
                    NetworkUtils.showErrorOnBoth(textInputLayoutEnterNewPass, textInputLayoutConfirmPass, edtTextEnterNewPass, getEdtTextConfirmPass, getResources().getString(R.string.error_password_policy));
                }
            } else {
                ret = false;
                NetworkUtils.showErrorOnBoth(textInputLayoutEnterNewPass, textInputLayoutConfirmPass, edtTextEnterNewPass, getEdtTextConfirmPass, getResources().getString(R.string.error_msg_min_length));
            }
        } else {
            ret = false;
            NetworkUtils.showErrorOnBoth(textInputLayoutEnterNewPass, textInputLayoutConfirmPass, edtTextEnterNewPass, getEdtTextConfirmPass, getResources().getString(R.string.error_msg_confirm_password));
        }
        return ret;
    }

    /**
     * A non-blank value is stored in password right away. validateConfirmPassword runs next and
     * overwrites it, so password equals the new-password text only after validatePasswordMatch
     * confirms both are equal.
     */
    private boolean validateNewPassword(String pass, boolean ret) {
        if (InputValidator.isNotBlank(pass)) {
            password = pass;
        } else {
            ret = false;
            NetworkUtils.showError(textInputLayoutEnterNewPass, edtTextEnterNewPass, getResources().getString(R.string.error_msg_choose_password));
        }
        return ret;
    }

    /**
     * This runs after validateNewPassword, so a non-blank confirm value replaces whatever that
     * method stored in password.
     */
    private boolean validateConfirmPassword(String pass, boolean ret) {
        if (InputValidator.isNotBlank(pass)) {
            password = pass;
        } else {
            ret = false;
            NetworkUtils.showError(textInputLayoutConfirmPass, getEdtTextConfirmPass, getResources().getString(R.string.error_msg_choose_confirm_password));
        }

        return ret;
    }

    /**
     * Every ID must exist in the inflated layout. A missing view makes findViewById return null,
     * and the listeners and indicator updates would then fail with a NullPointerException.
     */
    private void bindViews() {
        textInputLayoutEnterNewPass = (TextInputLayout) findViewById(R.id.activity_forgot_password_change_pass_input_enter_new_password);
        textInputLayoutConfirmPass = (TextInputLayout) findViewById(R.id.activity_forgot_password_change_pass_input_confirm_password);
        tvPageCount=(TextView)findViewById(R.id.forgot_password_head_tv_change_password_page_count);
        notUseLayout=(LinearLayout)findViewById(R.id.ll_activity_forgot_password_not_use);
        tvHead=(TextView)findViewById(R.id.forgot_password_head_tv_change_password);
        edtTextEnterNewPass = (EditText) findViewById(R.id.activity_forgot_pass_change_pass_edt_enter_new_password);
        getEdtTextConfirmPass = (EditText) findViewById(R.id.activity_forgot_password_change_pass_edt_confirm_password);
        btnChangePass = (Button) findViewById(R.id.activity_forgot_password_change_pass_btn_chnage_pass);
        tvErrorMsg = (TextView) findViewById(R.id.tv_error_msg_prompt);
        characterCountCheck = findViewById(R.id.activity_forgot_password_change_pass_check_character_count);
        specialCharCheck = findViewById(R.id.activity_forgot_password_change_pass_check_password_special_char);
        repeatCharCheck = findViewById(R.id.activity_forgot_password_change_pass_check_password_repeat_char);
        caseSensitiveCheck = findViewById(R.id.activity_forgot_password_change_pass_check_case_sensitive);
        lowercaseCheck = findViewById(R.id.activity_forgot_password_change_pass_check_lowecase);
        numberCheck = findViewById(R.id.activity_forgot_password_change_pass_check_number);
    }

    /**
     * Content-Type declares a JSON body. HashMap accepts nulls, so if the intent had no extras,
     * null token and user values are passed on as they are.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Content-Type", "application/json");
        params.put("X-TOKEN",xToken);
        params.put("X-USER", xUser);
        return params;
    }

    /**
     * deviceId falls back to "" when DeviceIdSharedPre has no entry. If a put throws, the
     * exception is logged and the partly filled object is still returned and sent.
     */
    private JSONObject buildRequestBody() {
        SharedPreferences preferences = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", username);
            jsonObject.put("pswd", password);
            jsonObject.put("deviceId", preferences.getString("deviceId", ""));
        } catch (Exception ex) {
            android.util.Log.d("onErrorResponse", ex.toString());
        }
        return jsonObject;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate, or the values are lost on
        // recreation.
        outState.putString("username", username);
        outState.putString("xuser", xUser);
        outState.putString("xToken", xToken);
    }

    /**
     * super.onBackPressed is not called, so the Back key does not finish this activity.
     */
    @Override
    public void onBackPressed() {
        /**
         * To disable
         */
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tag must equal the one given to RequestHelper in submitPasswordChange for this
        // cancellation to reach that request.
        XFDApplication.getInstance().cancelPendingRequests("ForgotPasswordChangePassFlag");
    }

    private void submitPasswordChange() {

        // The progress dialog opened here is dismissed in each of the three callbacks and in the
        // catch block, so each outcome closes it.
        ProgressDialogHelper.getInstance().show(this);

        RequestHelper requestHelper = new RequestHelper("ForgotPasswordChangePassFlag");
        try {
            // A POST with the JSON body and the headers; the response text goes to onSuccess,
            // onErrorResponse or onBadResponse.
            requestHelper.requestString(Request.Method.POST, "https://api.example/v2.0/service/data/security/recovery/password/set", buildRequestBody(), buildHeaders(), new ResponseCallback() {

                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // optString returns "" when Status is missing, so a response without
                        // Status goes to the final else branch and shows the policy message.
                        if (jObj.optString("Status").equals("SUCCESS")) {
                            DialogHelper.showSimpleDialog(ForgotPasswordChangePwdActivity.this, getResources().getString(R.string.app_name),
                                    getResources().getString(R.string.prompt_password_change_success), (new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The Login_Pref file is cleared with commit, which
                                            // writes synchronously, before LoginActivity starts.
                                            SharedPreferences preferences = getSharedPreferences("Login_Pref", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.clear();
                                            editor.commit();
                                            // loginBack and logout are passed as the strings
                                            // "true" and "false", not as booleans.
                                            Intent intent = new Intent(ForgotPasswordChangePwdActivity.this, LoginActivity.class);
                                            intent.putExtra("loginBack", "true");
                                            intent.putExtra("logout", "false");
                                            if(fromTouchIdFlag.equalsIgnoreCase("yes")) {
                                                // CLEAR_TOP removes activities above an existing
                                                // LoginActivity, and finishAffinity then finishes
                                                // this activity and those below it in the task.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finishAffinity();
                                            }else {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finishAffinity();
                                            }
                                        }
                                    }));
                        } else  if (jObj.optString("Status").equals("USED")) {
                            // USED gets its own message; any other Status falls through to the
                            // policy message.
                            notUseLayout.setVisibility(View.GONE);
                            NetworkUtils.showMessage(tvErrorMsg, getResources().getString(R.string.error_msg_used_password));
                        }else {
                            notUseLayout.setVisibility(View.GONE);
                            NetworkUtils.showMessage(tvErrorMsg, getResources().getString(R.string.error_password_policy));
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON is reported as a policy error, the same as
                        // an unknown Status.
                        notUseLayout.setVisibility(View.GONE);
                        NetworkUtils.showMessage(tvErrorMsg, getResources().getString(R.string.error_password_policy));
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    notUseLayout.setVisibility(View.GONE);
                    // Error text containing "AuthFailureError" gets the not-set-in-time message;
                    // other errors get the policy message.
                    if(error.contains("AuthFailureError")){
                        NetworkUtils.showMessage(tvErrorMsg, getResources().getString(R.string.error_password_not_set_in_time));
                    }else{
                        NetworkUtils.showMessage(tvErrorMsg, getResources().getString(R.string.error_password_policy));
                    }

                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                    // A bad response is shown to the user the same way as a policy rejection.
                    notUseLayout.setVisibility(View.GONE);
                    NetworkUtils.showMessage(tvErrorMsg, getResources().getString(R.string.error_password_policy));
                }
            });
        }
        catch (AuthFailureError error){
            // This catch handles the AuthFailureError that requestString can throw before any
            // callback runs, so the dialog is dismissed here.
            ProgressDialogHelper.getInstance().dismiss();
            notUseLayout.setVisibility(View.GONE);
            NetworkUtils.showMessage(tvErrorMsg, getResources().getString(R.string.error_password_policy));
        }

    }
}
