/*
 * Asks for an email address, checks it locally and posts it to an invite endpoint, reporting the
 * outcome on screen. The submit click hides any earlier message and requires a network connection.
 * It calls sendInvite only after validateEmail succeeds, because validateEmail stores the address
 * in the email field that buildInviteParams reads. A reply whose status is "true" opens a dialog
 * that closes the screen on OK, "false" shows an error, and transport failures or unparsable
 * replies show a generic message.
 */
package obronor.elementfleet.tech.obronor.newaccountregistration;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Screen that sends a registration invitation email to the entered address
 */
public class RegisterResendActivity extends Activity{

    private TextInputLayout emailInputLayout;
    private EditText emailEditText;
    private Button backButton;
    private Button submitButton;
    private TextView errorMessage;
    /**
     * Holds the last address that passed validateEmail; null until then.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_resend);
        bindViews();
        setListeners();
    }

    /**
     * Method to bind views inflated from layout
     */
    private void bindViews(){
        emailInputLayout = (TextInputLayout) findViewById(R.id.activity_register_resend_input_send_username_to_email);
        emailEditText = (EditText) findViewById(R.id.activity_register_resend_edt_send_username_to_email);

        backButton = (Button) findViewById(R.id.activity_register_resend_btn_back);
        submitButton = (Button) findViewById(R.id.activity_register_resend_btn_submit);
        errorMessage = (TextView) findViewById(R.id.tv_error_msg_prompt);

    }

    /**
     * Method to set touch, editor action and button click listeners
     */
    private void setListeners() {
        // Returning false lets the touch reach the EditText, so clearing the error does not stop
        // focus or cursor placement.
        emailEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(emailInputLayout, emailEditText, errorMessage);
                return false;
            }
        });

        // Returning false after NetworkUtils handles the action lets the keyboard's default action
        // still run.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                NetworkUtils.handleEditorAction(actionId,
                emailEditText, getBaseContext() );
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessage.setVisibility(View.GONE);
                if (NetworkUtils.isNetworkAvailable(RegisterResendActivity.this)) {
                    if (validateEmail()) {
                        errorMessage.setVisibility(View.GONE);
                        sendInvite();
                    }
                } else {
                    NetworkUtils.showMessage(errorMessage,
                            getResources().getString(R.string.error_check_network));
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
     * Method to send invite email appropriately.
     */
    private void sendInvite(){
        // The progress dialog is shown before the request, and each callback and the outer catch
        // dismiss it.
        try {
            ProgressDialogHelper.getInstance().show(RegisterResendActivity.this);
            RequestHelper helper = new RequestHelper(RegisterResendActivity.this);
            // 1 = POST
            helper.requestString(1,
                    "https://api.driverportal.example/v2.0/service/data/security/invite",buildInviteParams(),
                    buildHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject responseJsonObject = new JSONObject(response);
                                // status is read with getString, so a reply without it throws
                                // JSONException and reaches the catch. Any value other than "true"
                                // or "false" matches neither branch, so the dialog is gone and no
                                // message is shown.
                                if (responseJsonObject.getString("status").equals("true")) {
                                    // The screen closes only when the user taps the dialog button,
                                    // not when the reply arrives.
                                    DialogHelper.showSimpleDialog(RegisterResendActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.email_invitation_sent),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                }
                                else if (responseJsonObject.getString("status").equals("false")) {
                                    NetworkUtils.showMessage(errorMessage,
                                           getResources().getString(R.string.error_invalid_email_on_response));
                                }
                            } catch (JSONException jsonException) {
                                ProgressDialogHelper.getInstance().dismiss();

                                NetworkUtils.showMessage(errorMessage,
                                        getResources().getString(R.string.error_while_fetching_response));
                            }
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            NetworkUtils.showMessage(errorMessage,
                                    getResources().getString(R.string.error_while_fetching_response));
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                            NetworkUtils.showMessage(errorMessage,
                                    getResources().getString(R.string.error_while_fetching_response));
                        }
                    });
        } catch (Exception e){
            ProgressDialogHelper.getInstance().dismiss();
            NetworkUtils.showMessage(errorMessage,
                    getResources().getString(R.string.error_while_fetching_response));
        }
    }

    /**
     * Method to add required headers
     * @return Headers required / added for this API call
     */
    private HashMap<String, String> buildHeaders() {
        // The same two headers as the registration requests: a JSON content type and a device-type
        // marker.
        HashMap<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/json");
        headerParams.put("X-DEVICETYPE", "ANDROID");
        return headerParams;
    }

    /**
     * Method to build parameters to be sent with request
     * @return Json Object
     */
    private JSONObject buildInviteParams(){
        JSONObject params = new JSONObject();
        try {
            // email is set only by validateEmail. If it were still null, org.json would drop the
            // key, so validation must come before this call.
            params.put("email", email);

        } catch (Exception e) {
            Log.d("onErrorResponse", e.toString());
        }

        return params;
    }

    /**
     * Method to validate user input
     * @return true if email is valid and false otherwise
     */
    private boolean validateEmail() {
        // Blank and malformed input get different messages: blank text shows
        // error_msg_business_mail, and a non-blank address rejected by InputValidator.isValidEmail
        // shows error_invalid_email. Only a passing address is copied into email.
        boolean isEmailValid = false;
        if (InputValidator.isNotBlank(emailEditText.getText().toString())) {
            if (InputValidator.isValidEmail(emailEditText.getText().toString())) {
                isEmailValid = true;
                email = emailEditText.getText().toString();
            } else {
                NetworkUtils.showError(emailInputLayout,
                        emailEditText, getString(R.string.error_invalid_email));
            }
        } else {
            NetworkUtils.showError(emailInputLayout,
                    emailEditText, getString(R.string.error_msg_business_mail));
        }

        return isEmailValid;
    }
}
