/*
 * Runs the security-question step of password recovery, showing two questions from the local
 * database and sending the user's answers with their identity to the validation service. onCreate
 * reads the user name, last name and question texts from the intent or saved state, then binds the
 * views, wires the listeners and loads the question hints. Next checks both answers and the
 * network before submitAnswers posts the body built by buildAnswerPayload. A true status opens
 * ForgotPasswordChangePwdActivity. From the second rejection on, requestSmartLink asks the server
 * to email a reset link, and confirming that dialog returns to LoginActivity.
 */
package obronor.elementfleet.tech.obronor.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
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
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * This Activity is used to validate Answer of Forgot Password Question
 * {@link obronor.elementfleet.tech.obronor.login.ForgotPasswordValidationActivity}
 */
public class ForgotPasswordValidationActivity extends Activity {

    private Button nextButton;
    private Button backButton;
    private EditText answerOneField;
    private EditText answerTwoField;
    private String userName;
    private String lastName;
    private RequestHelper apiRequest;
    private TextView pageCountView;
    private TextView headerView;
    /**
     * Filled from the local database by loadSecurityQuestions and read again in
     * buildAnswerPayload. Entries 0 and 1 pair with the first and second answer fields, so the
     * order the accessor returns decides which question ID goes with which answer.
     */
    private List<ForgotAuthQa> securityQuestions;
    private SQLiteDatabase database;
    private DatabaseAccessor questionDao;
    private TextView errorView;
    private TextInputLayout answerOneLayout;
    private TextInputLayout answerTwoLayout;
    private String question1;
    private String question2;
    /**
     * Espresso idling counter named DATA LOADER: while its count is above zero, UI tests that
     * register it wait before acting, so they do not inspect the screen before the validation
     * response is handled.
     */
    android.support.test.espresso.idling.CountingIdlingResource dataLoaderLog = new android.support.test.espresso.idling.CountingIdlingResource("DATA LOADER");
    /**
     * Shared literals: statusKey names the response field checked in every success callback,
     * falseValue is both the rejected-status string and the logout extra, and usernameKey serves
     * the incoming extra, the saved state and the extra passed on.
     */
    String falseValue = "false";
    String statusKey = "Status";
    String usernameKey ="username";

    /**
     * Counts rejected answer submissions in this instance; onCreate sets it to zero, so a
     * recreated Activity starts counting again.
     */
    int attemptCount ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch reads everything from the intent; with no extras all four strings stay
        // null. The question defaults apply only when extras exist but lack those keys.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                userName = null;
                lastName = null;
            } else {
                userName = extras.getString(usernameKey);
                lastName = extras.getString("lastname");
                question1 = extras.getString("question1", "question1");
                question2 = extras.getString("question2", "question2");
            }
        } else {
            // onSaveInstanceState writes these two with putString, and getSerializable reads the
            // same String back for the cast; question1 and question2 are not restored here.
            userName = (String) savedInstanceState.getSerializable(usernameKey);
            lastName = (String) savedInstanceState.getSerializable("lastname");

        }
        // Views must be bound before setupViews uses them, and loadSecurityQuestions runs after
        // setupViews, so its database-driven hints replace any set there.
        setContentView(R.layout.activity_forgot_password_validation);
        bindViews();
        setupViews();
        // The readable database and its accessor are kept in fields because buildAnswerPayload
        // queries the questions again when the user submits.
        database = new DatabaseHelper(this).getReadableDatabase();
        questionDao = new DatabaseAccessor(database);
        securityQuestions = new ArrayList<>();
        loadSecurityQuestions();
        attemptCount = 0 ;
    }

    /**
     * Handles various UI operations
     */
    private void setupViews() {
        headerView.setTextColor(getResources().getColor(R.color.color_secondary_green, getTheme()));
        pageCountView.setTextColor(getResources().getColor(R.color.color_secondary_green, getTheme()));
        pageCountView.setBackground(getResources().getDrawable(R.drawable.holo_circle_green_forgot_password, getTheme()));
        String star = getResources().getString(R.string.astrix);
        if (question2 != null && (question2.equalsIgnoreCase(""))) {
            answerTwoLayout.setHint("2) " + question2 + Html.fromHtml(star));
        }
        if (question1 != null && (question1.equalsIgnoreCase(""))) {
            answerOneLayout.setHint("1) " + question1 + Html.fromHtml(star));
        }
        // Touching a field clears its error state and the shared error line; returning false
        // leaves the touch to normal EditText handling, so focus and cursor placement still
        // happen.
        answerOneField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(answerOneLayout, answerOneField, errorView);
                return false;
            }
        });

        answerTwoField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NetworkUtils.clearError(answerTwoLayout, answerTwoField, errorView);
                return false;
            }
        });
        // Returning false after handleEditorAction leaves the keyboard's default behaviour for
        // that action in place.
        answerTwoField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                NetworkUtils.handleEditorAction(actionId,answerTwoField,ForgotPasswordValidationActivity.this);
                return false;
            }
        });

        // Next hides any earlier message, then needs both answers non-blank and a network
        // connection before sending. A blank field shows its inline error and nothing is sent; a
        // missing connection shows a message in the error line.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                if (areAnswersFilled()) {
                    if (NetworkUtils.isNetworkAvailable(ForgotPasswordValidationActivity.this)) {
                        submitAnswers();
                    } else {
                        NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_check_network));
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
     * Checks both fields instead of stopping at the first blank one, so both inline errors can
     * appear together; returns true only when neither answer is blank by
     * InputValidator.isNotBlank.
     */
    private boolean areAnswersFilled() {
        String answerOne = answerOneField.getText().toString();
        String answerTwo = answerTwoField.getText().toString();
        boolean valid = true;
        if (!InputValidator.isNotBlank(answerOne)) {
            NetworkUtils.showError(answerOneLayout, answerOneField, getResources().getString(R.string.please_provide_your_answer));
            valid = false;
        }
        if (!InputValidator.isNotBlank(answerTwo)) {
            NetworkUtils.showError(answerTwoLayout, answerTwoField, getResources().getString(R.string.please_provide_your_answer));
            valid = false;
        }
        return valid;
    }
    private void bindViews() {
        pageCountView = (TextView) findViewById(R.id.forgot_password_head_tv_validation_page_count);
        headerView = (TextView) findViewById(R.id.forgot_password_head_tv_validation);
        nextButton = (Button) findViewById(R.id.activity_change_pass_validation_btn_next);
        backButton = (Button) findViewById(R.id.activity_change_pass_validation_btn_back);
        answerOneField = (EditText) findViewById(R.id.activity_change_pass_validation_edt_question_one);
        answerTwoField = (EditText) findViewById(R.id.activity_forgot_pass_user_edt_question_second);
        answerOneLayout = (TextInputLayout) findViewById(R.id.activity_change_pass_validation_input_question_one);
        answerTwoLayout = (TextInputLayout) findViewById(R.id.activity_forgot_pass_user_input_question_second);
        errorView = (TextView) findViewById(R.id.tv_error_msg_prompt);
    }
    /**
     * Needs at least two questions. With fewer, it shows a dialog whose button returns to
     * LoginActivity, clears the activities above it and passes loginBack true and logout false.
     * The asterisk string is parsed as HTML and appended to each hint.
     */
    private void loadSecurityQuestions() {
        securityQuestions = questionDao.getForgotPasswordQuestions(database);
        if (!securityQuestions.isEmpty() && securityQuestions.size() >= 2) {
            String star = getResources().getString(R.string.astrix);
            answerOneLayout.setHintAnimationEnabled(true);
            answerOneLayout.setHint("1) " + securityQuestions.get(0).getQuestion() + Html.fromHtml(star));
            answerTwoLayout.setHintAnimationEnabled(true);
            answerTwoLayout.setHint("2) " + securityQuestions.get(1).getQuestion() + Html.fromHtml(star));
        } else {
            DialogHelper.showSimpleDialog(ForgotPasswordValidationActivity.this,
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.not_able_to_fetch_questions), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(ForgotPasswordValidationActivity.this, LoginActivity.class);
                            intent.putExtra("loginBack", "true");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("logout", falseValue);
                            startActivity(intent);
                            finish();
                        }
                    });
        }
    }

    /**
     * Saves only the two names, under the same keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(usernameKey, userName);
        outState.putString("lastname", lastName);
    }

    /**
     * Cancels pending requests under the same tag string that submitAnswers passes to its
     * RequestHelper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        XFDApplication.getInstance().cancelPendingRequests("ForgotPasswordValidateUserFlag");
    }

    /**
     * Sends both answers with the user's identity and handles the result in one of three
     * callbacks. Each callback, and the catch for an exception thrown while building the request,
     * dismisses the progress dialog.
     */
    private void submitAnswers() {
        try {
            // Paired with dataLoaderLog.decrement() in onSuccess; the error paths never call decrement().
            dataLoaderLog.increment();
            ProgressDialogHelper.getInstance().show(ForgotPasswordValidationActivity.this);
            apiRequest = new RequestHelper("ForgotPasswordValidateUserFlag");
            errorView.setVisibility(View.GONE);
            apiRequest.requestCustomJsonObject(1, "https://api.mobileapp.example/v2.0/service/data/security/validateAnswer",
                    buildAnswerPayload(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            dataLoaderLog.decrement();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // optString returns an empty string when Status is absent, so a
                                // missing status skips this branch. The next screen gets the
                                // entered user name, sybaseUserName from the response as xuser and
                                // the X-Token value nested under headers as xToken; this Activity
                                // is not finished, so Back returns here.
                                if (jsonObject.optString(statusKey).equals("true")) {
                                    Intent intent = new Intent(ForgotPasswordValidationActivity.this, ForgotPasswordChangePwdActivity.class);
                                    intent.putExtra(usernameKey, userName);
                                    intent.putExtra("xuser", jsonObject.optString("sybaseUserName"));
                                    intent.putExtra("xToken", jsonObject.optJSONObject("headers").optString("X-Token"));
                                    startActivity(intent);
                                } else if (jsonObject.get(statusKey).equals(falseValue)) {
                                    // Worked example: the first rejection raises attemptCount to 1
                                    // and only shows the incorrect-answer message. The second
                                    // raises it to 2, which is above 1, so the reset link is
                                    // requested as well, and each later rejection requests it
                                    // again.
                                    attemptCount = attemptCount + 1 ;
                                    if(attemptCount > 1){
                                        //call api for send link
                                        requestSmartLink();
                                    }
                                    // Runs after requestSmartLink has hidden the error line, so
                                    // the incorrect-answer message is still shown while the link
                                    // request is pending.
                                    NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_answer_entered_incorrect_response));
                                }
                            } catch (JSONException e) {
                                NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_while_fetching_response));
                            }
                        }

                        // Transport failures and bad responses show the same generic fetch error
                        // as a JSON parse failure.
                        @Override
                        public void onErrorResponse(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_while_fetching_response));
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                            NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_while_fetching_response));
                        }
                    });
        } catch (Exception exception) {
            ProgressDialogHelper.getInstance().dismiss();
            NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_while_fetching_response));
        }
    }
    /**
     * Asks the server to send a reset link for userName. A true status shows the sent-email
     * dialog; a false status, a parse failure or a request failure shows the generic error in the
     * error line.
     */
    private void requestSmartLink() {
        try {
            ProgressDialogHelper.getInstance().show(ForgotPasswordValidationActivity.this);
            // This RequestHelper is built from the Activity, not from the tag string, and replaces
            // the instance held in apiRequest.
            apiRequest = new RequestHelper(ForgotPasswordValidationActivity.this);
            errorView.setVisibility(View.GONE);
            apiRequest.requestCustomJsonObject(1, "https://api.mobileapp.example/v2.0/service/data/security/sendForgotPasswordSmartLink",
                    buildUserNamePayload(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.optString(statusKey).equals("true")) {
                                    //show dialog with send email.
                                    showSentEmailDialog();
                                } else if (jsonObject.get(statusKey).equals(falseValue)) {
                                    NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_while_fetching_response));
                                }
                            } catch (JSONException e) {
                                NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_while_fetching_response));
                            }
                        }

                        @Override
                        public void onErrorResponse(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_while_fetching_response));
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                            NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_while_fetching_response));
                        }
                    });
        } catch (Exception exception) {
            ProgressDialogHelper.getInstance().dismiss();
            NetworkUtils.showMessage(errorView,getResources().getString(R.string.error_while_fetching_response));
        }
    }

    /**
     * Like the fallback in loadSecurityQuestions, but without FLAG_ACTIVITY_CLEAR_TOP: it passes
     * the same loginBack and logout extras, then finishes this screen.
     */
    private void showSentEmailDialog() {
        DialogHelper.showSimpleDialog(ForgotPasswordValidationActivity.this,
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.sent_answer_email), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(ForgotPasswordValidationActivity.this, LoginActivity.class);
                        intent.putExtra("loginBack", "true");
                        intent.putExtra("logout", falseValue);
                        startActivity(intent);
                        finish();
                    }
                });
    }

    /**
     * Body for the reset-link request, holding only userName; a put failure is logged and the
     * object is returned as built so far.
     */
    private JSONObject buildUserNamePayload() {
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("userName",userName);
        } catch (Exception exception) {
            Log.d("onErrorResponse", exception.toString());
        }
        return jsonPayload;
    }
    /**
     * Both requests send these same two headers: a JSON content type and the ANDROID device type.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }
    /**
     * Builds the validation body. The questions are read from the database again rather than taken
     * from the list loaded in onCreate.
     */
    private JSONObject buildAnswerPayload() {
        SharedPreferences deviceIdSharedPref = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
        JSONArray jsonList = new JSONArray();
        JSONObject jsonPayload = new JSONObject();
        try {
            securityQuestions = questionDao.getForgotPasswordQuestions(database);
            // With no stored questions nothing is added, and an empty object is returned and still
            // passed to the request.
            if (!securityQuestions.isEmpty()) {
                // Makes exactly two passes: pass 0 pairs the first field with the first question's
                // ID, and pass 1 pairs the second field with the second. With only one stored
                // question, get(1) throws and the generic catch logs it. The object then comes
                // back empty, because the list and the identity fields are added only after the
                // loop.
                for (int i = 0; i <= 1; i++) {
                    JSONObject answerJson = new JSONObject();
                    if (i == 0) {
                        answerJson.put("answer", answerOneField.getText().toString());
                        answerJson.put("questionID", securityQuestions.get(0).getQuestionId());
                    } else if (i == 1) {
                        answerJson.put("answer", answerTwoField.getText().toString());
                        answerJson.put("questionID", securityQuestions.get(1).getQuestionId());
                    }
                    jsonList.put(answerJson);
                }
                jsonPayload.put("lastName", lastName);
                jsonPayload.put("userName", userName);
                jsonPayload.put("securityQuestionList", jsonList);
                // Uses the literal deviceId when the DeviceIdSharedPre preferences hold no
                // deviceId entry.
                jsonPayload.put("deviceId", deviceIdSharedPref.getString("deviceId", "deviceId"));
                jsonPayload.put("appName", "ANDROID");
                jsonPayload.put("appVersion", "4.8.1");
            } else {
                Log.d("onErrorResponse", "questions are not found");
            }
        } catch (JSONException exception) {
            Log.d("onErrorResponse", exception.toString());
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }
        return jsonPayload;
    }
}
