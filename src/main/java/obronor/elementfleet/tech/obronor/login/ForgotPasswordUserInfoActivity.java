/*
 * Runs the first forgot-password step: a Next press trims and checks both inputs, tests
 * connectivity, then posts them to the validateUser service. On a reply whose Status is "true"
 * with at least two questions, every question is written to the local table and the validation
 * screen opens with the first two. The userName and lastName fields are set by areFieldsFilled and
 * later read by buildUserPayload, storeQuestions and openValidation, so validation must always run
 * before the request. Each path out of the request dismisses the shared progress dialog. The
 * request tag is reused by onDestroy to cancel a request still in flight.
 */
package obronor.elementfleet.tech.obronor.login;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.database.DatabaseAccessor;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.AppConstants;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * First step of the forgot-password flow: asks for the user name and last name, fetches that
 * user's security questions, stores them in FORGOT_PASSWORD_DETAIL (read back by
 * ForgotPasswordValidationActivity) and opens the validation step.
 */
public class ForgotPasswordUserInfoActivity extends Activity {

    private EditText userNameField;
    private EditText lastNameField;
    private TextInputLayout userNameLayout;
    private TextInputLayout lastNameLayout;
    private TextView errorView;
    private TextView headerView;
    private TextView pageCountView;
    private Button nextButton;
    private Button backButton;
    /**
     * Set from the trimmed field text on each Next press; the payload, the stored LOGIN column and
     * the intent extras all use these copies rather than the live field text.
     */
    private String userName;
    private String lastName;
    /**
     * Passed through unchanged from the launching intent to the validation step; if the extra is
     * absent it is null and is forwarded as null.
     */
    private String language;
    /**
     * Key names for the reply status and the user-name extra; they are package-private and not
     * final, so changing either alters what is matched or what the next step receives.
     */
    String statusKey = "Status";
    String usernameKey = "username";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_user_info);
        language = getIntent().getStringExtra("language");
        // Views must be bound before setupViews attaches listeners and colours, or those calls
        // would hit null fields.
        bindViews();
        setupViews();
    }

    private void bindViews() {
        headerView = (TextView) findViewById(R.id.forgot_password_head_tv_user_info);
        pageCountView = (TextView) findViewById(R.id.forgot_password_head_tv_user_info_page_count);
        userNameField = (EditText) findViewById(R.id.activity_forgot_pass_user_edt_user_name);
        lastNameField = (EditText) findViewById(R.id.activity_forgot_pass_user_edt_last_name);
        userNameLayout = (TextInputLayout) findViewById(R.id.activity_forgot_pass_user_input_user_name);
        lastNameLayout = (TextInputLayout) findViewById(R.id.activity_forgot_pass_user_input_last_name);
        nextButton = (Button) findViewById(R.id.activity_forgot_pass_user_btn_next);
        backButton = (Button) findViewById(R.id.activity_forgot_pass_user_btn_back);
        errorView = (TextView) findViewById(R.id.tv_error_msg_prompt);
    }

    private void setupViews() {
        // The getColor overload that takes a theme needs API level 23 or later.
        headerView.setTextColor(getResources().getColor(R.color.color_secondary_green, getTheme()));
        pageCountView.setTextColor(getResources().getColor(R.color.color_secondary_green, getTheme()));
        pageCountView.setBackground(getResources().getDrawable(R.drawable.holo_circle_green_forgot_password, getTheme()));
        userNameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching a field clears its error state and the shared message; returning false
                // lets the touch reach the EditText so focus and cursor still work.
                NetworkUtils.clearError(userNameLayout, userNameField, errorView);
                return false;
            }
        });
        lastNameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(lastNameLayout, lastNameField, errorView);
                return false;
            }
        });
        lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME action is handed to NetworkUtils; returning false leaves the default
                // editor action handling in place.
                NetworkUtils.handleEditorAction(actionId, lastNameField, ForgotPasswordUserInfoActivity.this);
                return false;
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden first so a message from an earlier attempt does not stay on screen during
                // a new one.
                errorView.setVisibility(View.GONE);
                // Blank fields stop here with inline errors; only filled fields lead to the
                // network check, and only with a network is the request sent.
                if (areFieldsFilled()) {
                    if (NetworkUtils.isNetworkAvailable(ForgotPasswordUserInfoActivity.this)) {
                        fetchSecurityQuestions();
                    } else {
                        NetworkUtils.showMessage(errorView, getResources().getString(R.string.error_check_network));
                    }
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
     * Both fields are checked, so every empty field is flagged at once.
     */
    private boolean areFieldsFilled() {
        // Trimming makes input of only spaces count as blank, and " ab " is sent and stored as
        // "ab".
        userName = userNameField.getText().toString().trim();
        lastName = lastNameField.getText().toString().trim();
        boolean valid = true;
        if (!InputValidator.isNotBlank(userName)) {
            NetworkUtils.showError(userNameLayout, userNameField, getResources().getString(R.string.error_msg_choose_username));
            valid = false;
        }
        if (!InputValidator.isNotBlank(lastName)) {
            NetworkUtils.showError(lastNameLayout, lastNameField, getResources().getString(R.string.last_name_req));
            valid = false;
        }
        return valid;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This tag must match the one given to RequestHelper in fetchSecurityQuestions for the
        // cancel to reach that request.
        XFDApplication.getInstance().cancelPendingRequests("ForgotPasswordUserInfoFlag");
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * Builds userName, lastName and appName from the values set by areFieldsFilled; a
     * JSONException is only logged, and the object is returned with whatever keys were put before
     * it.
     */
    private JSONObject buildUserPayload() {
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("userName", userName);
            jsonPayload.put("lastName", lastName);
            jsonPayload.put("appName", "ANDROID");
        } catch (JSONException exception) {
            Log.d("onErrorResponse", exception.toString());
        }
        return jsonPayload;
    }

    private void fetchSecurityQuestions() {
        // Shown before the call; success, error response, bad response and an exception while
        // issuing the call each dismiss it.
        ProgressDialogHelper.getInstance().show(ForgotPasswordUserInfoActivity.this);
        // The tag given here is the one onDestroy cancels by.
        RequestHelper apiRequest = new RequestHelper("ForgotPasswordUserInfoFlag");
        try {
            apiRequest.requestString(1, "https://api.mobileapp.example/v2.0/service/data/security/validateUser",
                    buildUserPayload(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // Dismissed before parsing so the dialog closes whatever the reply
                            // contains.
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // optJSONArray yields null when the key is missing or not an
                                // array, and the check below treats that as an unknown user.
                                JSONArray questionList = jsonObject.optJSONArray("securityQuestionList");
                                // The next step asks two questions, so fewer than two is a failure.
                                if (jsonObject.optString(statusKey).equals("true") && questionList != null
                                        && questionList.length() >= 2) {
                                    // Storing comes before navigation, so if an insert or cipher
                                    // call throws, the catch shows the fetch error and the next
                                    // screen is not opened; a reply with three questions stores
                                    // three rows but passes only the first two as extras.
                                    storeQuestions(questionList);
                                    openValidation(questionList);
                                } else {
                                    // A Status other than exactly the lowercase "true", a missing
                                    // list or a list of fewer than two all end here.
                                    NetworkUtils.showMessage(errorView, getResources().getString(R.string.error_msg_invalid_username));
                                }
                        } catch (Exception e) {
                            // Catches malformed JSON as well as database or cipher failures thrown
                            // from storeQuestions.
                            NetworkUtils.showMessage(errorView, getResources().getString(R.string.error_while_fetching_response));
                        }
                    }

                    @Override
                    public void onErrorResponse(String error) {
                        ProgressDialogHelper.getInstance().dismiss();
                        NetworkUtils.showMessage(errorView, getResources().getString(R.string.error_while_fetching_response));
                    }

                    @Override
                    public void onBadResponse() {
                        ProgressDialogHelper.getInstance().dismiss();
                        NetworkUtils.showMessage(errorView, getResources().getString(R.string.error_while_fetching_response));
                    }
                });
        } catch (Exception e) {
            // Reached when issuing the request itself throws, so the dialog shown above is
            // dismissed here.
            ProgressDialogHelper.getInstance().dismiss();
            NetworkUtils.showMessage(errorView, getResources().getString(R.string.error_while_fetching_response));
        }
    }

    /**
     * Replaces FORGOT_PASSWORD_DETAIL with this user's questions, encrypted like every other
     * stored value (DatabaseAccessor.getForgotPasswordQuestions decrypts each column it reads).
     */
    private void storeQuestions(JSONArray questionList) throws Exception {
        SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();
        // Old rows are cleared first so only this user's questions remain; if a later insert
        // fails, the table is left with only the rows written so far.
        NetworkUtils.deleteAllRows("FORGOT_PASSWORD_DETAIL", database);
        DatabaseAccessor questionDao = new DatabaseAccessor(getContentResolver());
        // The values list below must be built in this same column order, one value per column.
        String[] columns = new String[]{"QUESTION_ID", "QUESTION", "ANSWER", "LOGIN"};
        for (int i = 0; i < questionList.length(); i++) {
            JSONObject question = questionList.getJSONObject(i);
            List<String> values = new ArrayList<>();
            // The cipher is chosen by the device's API level alone, AesIvCipher at 27 (O_MR1) or
            // later and AesKeyCipher below, so every row in one run uses the same one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                values.add(AesIvCipher.encryptString("AES", question.optString("questionID")));
                values.add(AesIvCipher.encryptString("AES", question.optString("question")));
                // ANSWER starts as an encrypted empty value for each question.
                values.add(AesIvCipher.encryptString("AES", ""));
                values.add(AesIvCipher.encryptString("AES", userName));
            } else {
                values.add(AesKeyCipher.encryptString("AES", question.optString("questionID")));
                values.add(AesKeyCipher.encryptString("AES", question.optString("question")));
                values.add(AesKeyCipher.encryptString("AES", ""));
                values.add(AesKeyCipher.encryptString("AES", userName));
            }
            // One insert per question goes through the content resolver, while the delete above
            // used the helper's database directly.
            questionDao.insertValues(columns, values, AppConstants.forgotPasswordDetailUri);
        }
    }

    /**
     * Needs at least two entries, which onSuccess checks first; with fewer, getJSONObject would
     * throw JSONException.
     */
    private void openValidation(JSONArray questionList) throws JSONException {
        Intent intent = new Intent(ForgotPasswordUserInfoActivity.this, ForgotPasswordValidationActivity.class);
        // Only this key comes from a field; the others are literal strings, so the receiving
        // screen must use the same spellings.
        intent.putExtra(usernameKey, userName);
        intent.putExtra("lastname", lastName);
        intent.putExtra("question1", questionList.getJSONObject(0).optString("question"));
        // Only question texts travel as extras; question IDs exist only in the stored rows.
        intent.putExtra("question2", questionList.getJSONObject(1).optString("question"));
        intent.putExtra("language", language);
        startActivity(intent);
    }
}
