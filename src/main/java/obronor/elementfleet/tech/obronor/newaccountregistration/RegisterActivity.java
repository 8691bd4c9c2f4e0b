/*
 * Collects a last name, client number, record number and country, validates them and posts them as
 * JSON to a registration service. A successful reply opens RegisterCredentialsActivity and passes
 * on the same four values. The spinner listener writes countryCode and validateInputs copies the
 * text fields into the string fields. Only then does submitRegistration read them through
 * buildRequestBody, so that order must hold. Touching a field clears its error. The request
 * carries a tag that onDestroy uses to cancel it.
 */
package obronor.elementfleet.tech.obronor.newaccountregistration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class RegisterActivity extends Activity {
    /**
     * COUNTRIES and FLAGS are parallel arrays indexed by spinner position, and onItemSelected maps
     * the same index back to a code. All three must stay in the same order.
     */
    static final String[] COUNTRIES = new String[]{"USA", "Canada", "México"};
    static final int[] FLAGS = {R.mipmap.registration_us_flag, R.mipmap.registration_canada_flag,
            R.mipmap.registration_mexico_flag};
    private EditText lastNameEdit, clientNumberEdit, recordNumberEdit;
    private TextView errorMessageView, countryNameView;
    private TextInputLayout lastNameLayout, clientNumberLayout, recordNumberLayout;
    /**
     * Stay null until validateInputs and the spinner listener fill them; buildRequestBody and the
     * success callback read them afterwards.
     */
    private String lastName, clientNumber, recordNumber, countryCode;
    private Spinner countrySpinner;
    private Button nextButton, resendButton, cancelButton;
    /**
     * Static, so it can be read without an instance. It is overwritten on every registration reply
     * and holds "" when the reply has no corpCd key.
     */
    public static String corpCode=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        bindViews();
        setListeners();


        CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(this, FLAGS, COUNTRIES);
        countrySpinner.setAdapter(adapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countryNameView.setTextColor(getResources().getColor(R.color.text_hint_white, getTheme()));
                // Position selects a display name, which is then replaced by its code; for
                // example, position 0 gives "USA", which becomes "FA".
                countryCode = COUNTRIES[position];
                if (countryCode.equalsIgnoreCase("Canada")) {
                    countryCode = "CA";
                } else if (countryCode.equalsIgnoreCase("USA")) {
                    countryCode = "FA";
                } else if (countryCode.equalsIgnoreCase("México")) {
                    countryCode = "MX";
                }
                countryNameView.setTextColor(getResources().getColor(R.color.text_hint_white, getTheme()));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection, the USA code "FA" is used as the default.
                countryCode = "FA";
                countryNameView.setTextColor(getResources().getColor(R.color.text_hint_white, getTheme()));

            }
        });

    }

    private void bindViews() {

        errorMessageView = findViewById(R.id.tv_error_msg_prompt);
        nextButton = findViewById(R.id.activity_register_btn_next);
        cancelButton = findViewById(R.id.activity_register_btn_cancel);
        resendButton = findViewById(R.id.activity_register_btn_resend_invitation);
        countrySpinner = findViewById(R.id.activity_register_sp_country_name);
        lastNameEdit = findViewById(R.id.activity_register_edt_last_name);
        recordNumberEdit = findViewById(R.id.activity_register_edt_record_number);
        clientNumberEdit = findViewById(R.id.activity_register_edt_clientnumber);
        lastNameLayout = findViewById(R.id.activity_register_input_last_name);
        clientNumberLayout = findViewById(R.id.activity_register_input_client_number);
        recordNumberLayout = findViewById(R.id.activity_register_input_record_number);
        countryNameView = findViewById(R.id.activity_register_tv_country_name);
    }


    private void setListeners() {
        lastNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                NetworkUtils.clearError(lastNameLayout, lastNameEdit, errorMessageView);
                // Returning false lets the EditText still take the touch, so focus and cursor
                // placement work normally.
                return false;
            }
        });
        clientNumberEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                NetworkUtils.clearError(clientNumberLayout, clientNumberEdit, errorMessageView);
                return false;
            }
        });

        recordNumberEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                NetworkUtils.clearError(recordNumberLayout, recordNumberEdit, errorMessageView);
                return false;
            }
        });

        recordNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the default editor action still run after the helper.
                NetworkUtils.handleEditorAction(actionId, recordNumberEdit, getBaseContext());
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any earlier message before the new checks run.
                errorMessageView.setVisibility(View.GONE);
                // The network check comes first, so when offline only the network message appears
                // and no field errors.
                if (!NetworkUtils.isNetworkAvailable(RegisterActivity.this)) {
                    NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_check_network));
                } else {
                    if (validateInputs()) {
                        errorMessageView.setVisibility(View.GONE);
                        submitRegistration();
                    }
                }
            }

        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the resend flow on top of this screen, which stays in the back stack.
                Intent intent = new Intent(RegisterActivity.this, RegisterResendActivity.class);
                startActivity(intent);

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the screen triggers onDestroy, which cancels any request still pending.
                finish();
            }
        });
        countrySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the spinner brightens the country label; the selection callbacks set it
                // back to the hint color.
                countryNameView.setTextColor(getResources().getColor(R.color.text_white, getTheme()));
                return false;
            }


        });
    }


    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headerParams = new HashMap<>();
        // Marks the body as JSON and identifies the client platform to the service.
        headerParams.put("Content-Type", "application/json");
        headerParams.put("X-DEVICETYPE", "ANDROID");
        return headerParams;
    }

    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            // Values are whatever validateInputs and the spinner listener last stored. The catch
            // only logs, so a partly built body is still returned and sent.
            body.put("psnId", recordNumber);
            body.put("cliNo", clientNumber);
            body.put("dilect", countryCode);
            body.put("lastNm", lastName);
        } catch (Exception e) {
            Log.d("onErrorResponse", e.toString());
        }
        return body;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same "registerFlag" tag that submitRegistration gives its RequestHelper, so
        // this targets that request.
        XFDApplication.getInstance().cancelPendingRequests("registerFlag");
    }


    /**
     * Shows a progress dialog, then posts the body and headers. Every callback path and the catch
     * dismiss the dialog before showing any message.
     */
    private void submitRegistration() {
        try {
            ProgressDialogHelper.getInstance().show(this);
            ProgressDialogHelper.getInstance().show(this);

            // 1 is the POST request method
            new RequestHelper("registerFlag")
                    .requestString(1, "https://api.fleet-service.example/v2.0/service/data/security/registerUser",
                            buildRequestBody(), buildHeaders(), new ResponseCallback() {
                                @Override
                                public void onSuccess(String responseString) {
                                    ProgressDialogHelper.getInstance().dismiss();
                                    try {
                                        JSONObject jobj = new JSONObject(responseString);
                                        // Stored before the status check, so a failed reply also
                                        // overwrites corpCode.
                                        corpCode = jobj.optString("corpCd");
                                        // optString returns "" for a missing status, so this
                                        // branch is skipped. getString below then throws
                                        // JSONException, and the catch shows the fetch error. A
                                        // status that is neither "true" nor "false" only dismisses
                                        // the dialog and shows nothing.
                                        if (jobj.optString("status").equals("true")) {
                                            Intent intent = new Intent(RegisterActivity.this, RegisterCredentialsActivity.class);
                                            intent.putExtra("lastName", lastName);
                                            intent.putExtra("countryCode", countryCode);
                                            intent.putExtra("clientNumber", clientNumber);
                                            intent.putExtra("recordNumber", recordNumber);
                                            startActivity(intent);
                                        } else if (jobj.getString("status").equals("false")) {

                                            // Matched case-insensitively. Every other message that
                                            // comes with status false is reported as already
                                            // registered.
                                            if (jobj.optString("msg").equalsIgnoreCase("User is InValid")) {
                                                NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.register_could_not_verify_account));
                                            } else {
                                                NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.user_already_registered));

                                            }
                                        }
                                    } catch (JSONException ex) {
                                        // Reached when the reply is not valid JSON or has no
                                        // status key.
                                        ProgressDialogHelper.getInstance().dismiss();
                                        NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_while_fetching_response));
                                    }
                                }

                                @Override
                                public void onErrorResponse(String errorString) {
                                    ProgressDialogHelper.getInstance().dismiss();
                                    NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_while_fetching_response));
                                }

                                @Override
                                public void onBadResponse() {
                                    ProgressDialogHelper.getInstance().dismiss();
                                    NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_while_fetching_response));
                                }
                            });
        } catch (Exception e) {
            // Covers failures thrown while the request is being built or sent, before any callback
            // runs.
            ProgressDialogHelper.getInstance().dismiss();
            NetworkUtils.showMessage(errorMessageView, getResources().getString(R.string.error_while_fetching_response));

        }

    }

    /**
     * Checks all three fields without stopping at the first failure, so every blank field shows
     * its error at once. A blank field keeps its earlier stored value, but the false result blocks
     * submission.
     */
    private boolean validateInputs() {
        boolean valid = true;

        if (InputValidator.isNotBlank(lastNameEdit.getText().toString())) {
            lastName = lastNameEdit.getText().toString();
        } else {

            NetworkUtils.showError(lastNameLayout, lastNameEdit, getString(R.string.register_error_msg_last_name));
            valid = false;
        }

        if (InputValidator.isNotBlank(clientNumberEdit.getText().toString())) {
            clientNumber = clientNumberEdit.getText().toString();

        } else {
            NetworkUtils.showError(clientNumberLayout, clientNumberEdit, getString(R.string.register_error_msg_client_number));
            valid = false;
        }


        if (InputValidator.isNotBlank(recordNumberEdit.getText().toString())) {
            recordNumber = recordNumberEdit.getText().toString();

        } else {
            NetworkUtils.showError(recordNumberLayout, recordNumberEdit, getString(R.string.register_error_msg_record_number));
            valid = false;
        }

        return valid;
    }


}
