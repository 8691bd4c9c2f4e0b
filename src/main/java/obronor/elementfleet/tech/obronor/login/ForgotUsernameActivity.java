/*
 * Collects an email address, checks it locally and posts it to the forgot-username service, then
 * shows a confirmation dialog that closes the screen when the server reports success.
 * validateEmail stores the checked address in the email field that buildEmailPayload reads, so
 * sending depends on the click handler running validation first. The request's tag matches the one
 * cancelled in onDestroy.
 */
package obronor.elementfleet.tech.obronor.login;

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

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * This Activity is used to send a user name to email
 * {@link ForgotUsernameActivity}
 */
public class ForgotUsernameActivity extends Activity {

    private Button submitButton;
    private Button backButton;
    private EditText emailField;
    /**
     * Set only by validateEmail when the address passes both checks, so it holds the last address
     * that validated; buildEmailPayload reads it.
     */
    private String email;
    private TextView errorView;
    private TextInputLayout emailLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_username);
        bindViews();
        setupListeners();
    }

    private void bindViews() {
        submitButton = (Button) findViewById(R.id.activity_forgot_username_btn_submit);
        backButton = (Button) findViewById(R.id.activity_forgot_username__btn_back);
        emailField = (EditText) findViewById(R.id.activity_forgot_username_edt_send_username_to_email);
        emailLayout = (TextInputLayout) findViewById(R.id.activity_forgot_username_input_send_username_to_email);
        errorView = (TextView)findViewById(R.id.tv_error_msg_prompt);
    }

    /**
     * Touching the field clears its error state and the shared error line, and the editor action
     * goes to NetworkUtils.handleEditorAction; returning false keeps default handling for both.
     */
    private void setupListeners() {
        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(emailLayout, emailField, errorView);
                return false;
            }
        });
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                NetworkUtils.handleEditorAction(actionId,emailField,ForgotUsernameActivity.this);
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Submit hides any earlier message, then needs a valid email and a network connection
        // before sending; a missing connection shows a message in the error line.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorView.setVisibility(View.GONE);
                if (validateEmail()) {
                    if(NetworkUtils.isNetworkAvailable(ForgotUsernameActivity.this)){
                        sendUsernameEmail();
                    } else{
                        NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_check_network));
                    }
                }
            }
        });
    }

    /**
     * Blank input shows the empty-field error, a non-blank address that fails isValidEmail shows
     * the invalid-format error, and only a passing address is stored and returns true. The local
     * variable shadows the field, which is why the store uses this.
     */
    public boolean validateEmail() {
        String email = emailField.getText().toString();
        boolean valid = false;
        if (InputValidator.isNotBlank(email)) {
            if (InputValidator.isValidEmail(email)) {
                this.email = email;
                valid = true;
            } else {
                NetworkUtils.showError(emailLayout, emailField, getResources().getString(R.string.error_invalid_email));
            }
        } else {
            NetworkUtils.showError(emailLayout, emailField, getResources().getString(R.string.error_msg__mail));
        }
        return valid;
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * A put failure is logged and the object is returned as built so far, possibly without the
     * email key.
     */
    private JSONObject buildEmailPayload() {
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("email", email);
        } catch (Exception exception) {
            Log.d("jsonPayload ", "payloadException" + "" + exception.toString());
        }
        return jsonPayload;
    }

    /**
     * Uses the same tag string as the RequestHelper created in sendUsernameEmail.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        XFDApplication.getInstance().cancelPendingRequests("ForgotUsernameFlag");
    }

    private void sendUsernameEmail() {
        try {
            ProgressDialogHelper.getInstance().show(ForgotUsernameActivity.this);
            RequestHelper apiRequest = new RequestHelper("ForgotUsernameFlag");
            apiRequest.requestString(1, "https://api.mobileapp.example/v2.0/service/data/security/forgotUsernameSendEmail"
                    , buildEmailPayload(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // get throws JSONException when Status is missing, and that path
                                // only logs and dismisses the progress dialog, with no message.
                                // Any status other than the string true shows the invalid-email
                                // response message.
                                if (jsonObject.get("Status").equals("true")) {
                                    ProgressDialogHelper.getInstance().dismiss();
                                    // The dialog's button finishes this Activity, returning to the
                                    // screen that launched it.
                                    DialogHelper.showSimpleDialog(ForgotUsernameActivity.this, getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.sent_msg_prompt), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    finish();
                                                }
                                            });
                                } else {
                                    NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_invalid_email_on_response));
                                }
                            } catch (JSONException e) {
                                Log.d("onSuccess: ", e.toString());
                                ProgressDialogHelper.getInstance().dismiss();
                            }
                        }

                        // The error and bad-response callbacks only dismiss the progress dialog
                        // and show no message.
                        @Override
                        public void onErrorResponse(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (Exception e) {
            Log.d("jsonPayload ", "payloadException" + "" + e.toString());
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

}
