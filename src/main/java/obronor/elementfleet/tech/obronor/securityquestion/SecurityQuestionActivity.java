/*
 * Runs a security question setup screen in three chained steps. It posts the user name and dialect
 * to a question-list endpoint, refills a local table with every returned row encrypted, reads the
 * rows back and offers them in three spinners, where each spinner leaves out the questions already
 * chosen above it. The spinner listeners write questionStage and selectedQuestionIds, which gate
 * submit, and validateAnswers must pass before the three answers are posted. With loginFlag set,
 * the token and user name come from encrypted shared preferences and a successful save goes
 * straight to the terms check. Otherwise the activity first logs in with the intent's credentials,
 * stores the session, starts an eligibility request and then runs the same terms check, whose
 * response picks the terms screen or the home screen.
 */
package obronor.elementfleet.tech.obronor.securityquestion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.database.DatabaseAccessor;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.termscondition.TermsAndConditionActivity;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.AppConstants;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.utilities.SessionManager;

/**
 * Lets the user pick three security questions and answer them, validates
 * the answers and saves them, then continues to the terms and conditions
 * or the home screen.
 */
public class SecurityQuestionActivity extends Activity {

    /**
     * locale and configuration are written only by applyLocale, which builds a new Configuration
     * from the language code on each call.
     */
    Locale locale;
    Configuration configuration;
    /**
     * Header names and JSON keys shared by the request builders below; changing a value changes
     * the field names sent to the endpoints.
     */
    String contentTypeHeader = "Content-Type";
    String jsonContentType = "application/json";
    String answerKey = "answer";
    String loginKey = "login";
    String userHeader = "X-USER";
    String userNameKey = "userName";
    String questionIdKey = "questionId";
    String questionSeqKey = "questionSEQNO";
    String usernameKey = "username";
    String languageKey = "language";
    String noValue = "No Value";
    /**
     * Dialect code read from preferences; in each mapping method "3" gives French, "5" gives
     * Spanish and any other value gives English. It is also sent as dialectCd and helps
     * buildTncBody choose the country.
     */
    private String dialectCode;
    /**
     * User name sent as the X-USER header, as userName in the question bodies and as login in the
     * terms body. It comes from the intent or the saved state, or from the encrypted "login"
     * preference once the user is logged in.
     */
    private String sybaseUserName;
    /**
     * Short-term token sent as X-AUTH-ST; it is filled only when loginFlag is set or after login()
     * succeeds, and stays null otherwise.
     */
    private String stToken;
    private String authStHeader = "X-AUTH-ST";
    /**
     * Used for both the question fetch and the save, while apiClient serves login, eligibility and
     * the terms call; each call overwrites the field with a new RequestHelper.
     */
    private RequestHelper questionRequest;
    private Spinner firstQuestionSpinner;
    private Spinner secondQuestionSpinner;
    private Spinner thirdQuestionSpinner;
    private EditText firstAnswerField;
    private EditText secondAnswerField;
    private EditText thirdAnswerField;
    private TextInputLayout firstAnswerLayout;
    private TextInputLayout secondAnswerLayout;
    private TextInputLayout thirdAnswerLayout;
    private TextView errorMessageView;
    private TextView selectTitleText;
    private TextView optionOneText;
    private TextView optionTwoText;
    private TextView optionThreeText;
    private Button submitButton;
    /**
     * Rows read back from the local table by loadQuestionsIntoSpinner; the selection handlers
     * search it by label text (getAnswer) to find the id to store (getQuestion).
     */
    private List<SecurityQuestionAnswer> questions;
    /**
     * Backing list for the spinner adapter built most recently; index 0 is always the prompt
     * string, so spinner position 0 means nothing has been chosen. Methods assign a new list
     * before filling it again.
     */
    private List<String> questionLabels;
    private RequestHelper apiClient;
    /**
     * Question ids chosen in spinners one to three, at indexes 0 to 2; they are sent as questionId
     * with sequence numbers "1" to "3" in the save body and stay null until a choice is made.
     */
    private String[] selectedQuestionIds;
    private SQLiteDatabase database;
    private DatabaseAccessor questionDao;
    private SharedPreferences prefs;
    private String corpCode;
    private String languageCode;
    private String languageName;
    private String frenchLabel = "French";
    private String spanishLabel = "Spanish";
    private String englishLabel = "English";
    private String falseValue = "false";
    private String mexicoCountry = "Mexico";
    /**
     * Progress through the spinners: 0 means none chosen, 1 means spinner one, 2 means spinners
     * one and two, 3 means all three; handleSubmit proceeds only at 3.
     */
    private int questionStage = 0;
    private String statusKey = "Status";
    private SessionManager sessionManager;
    /**
     * Decides where credentials and language are read from, whether X-AUTH-ST carries a token, and
     * whether a successful save leads to the terms check or to login().
     */
    private boolean loginFlag;
    /**
     * userName and password are used only in the login request body and in the saved instance
     * state.
     */
    private String userName;
    private String password;
    /**
     * Encrypted column values for one row, rebuilt for each response item in the same order as the
     * column names they are inserted with.
     */
    private List<String> encryptedValues;

    /**
     * Initializing the members
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch reads the login credentials from the intent. A recreated activity reads
        // them back from the saved state. On recreation loginFlag is restored from the saved state too.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                userName = null;
                password = null;
                loginFlag = false;
            } else {
                userName = extras.getString("username");
                password = extras.getString("auth");
                sybaseUserName = extras.getString("SybaseUserName");
                loginFlag = extras.getBoolean("loginflag");
            }
        } else {
            userName = (String) savedInstanceState.getSerializable("username");
            password = (String) savedInstanceState.getSerializable("auth");
            sybaseUserName = (String) savedInstanceState.getSerializable("SybaseUserName");
            loginFlag = savedInstanceState.getBoolean("loginflag");
        }
        // One slot per spinner, filled by the three selection handlers.
        selectedQuestionIds = new String[3];
        // The main preferences file; the eligibility headers and body read the prefs field later
        // and depend on it still pointing at this file.
        prefs = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_security_question);

        sessionManager = new SessionManager(getApplicationContext());
        // Readable handle kept for the life of the activity: the fetch callback clears the
        // question table through it and loadQuestionsIntoSpinner reads through it, while inserts
        // go through the content resolver accessor.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        database = dbHelper.getReadableDatabase();
        questionDao = new DatabaseAccessor(getContentResolver());
        questionLabels = new ArrayList<>();
        questions = new ArrayList<>();
        // bindViews must run before setListeners, which dereferences the view fields; the later
        // bindViews calls look up the same ids again.
        bindViews();
        setListeners();
        if (loginFlag) {
            prefs = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            try{
                // On API 27 (O_MR1) and above, entries are read with AesIvCipher; below that, with
                // AesKeyCipher. The preference key is the encrypted form of the plain name, so the
                // reader must use the same cipher class that wrote the entry.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1){
                    dialectCode = prefs.getString("phhDialectCd", "");
                    sybaseUserName = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES",
                            "login"), ""));
                    stToken = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES",
                            "stToken"), ""));
                    sybaseUserName = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES",
                            "login"), ""));
                    corpCode = prefs.getString("corpCode", "");
                } else {
                    dialectCode = prefs.getString("phhDialectCd", "");
                    sybaseUserName = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                            "login"), ""));
                    stToken = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                            "stToken"), ""));
                    sybaseUserName = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                            "login"), ""));
                    corpCode = prefs.getString("corpCode", "");
                }
            } catch (Exception e) {
                Log.d("DecryptionEx:", e.toString());
            }
            // The language must be set before fetchSecurityQuestions runs, because dialectCode
            // goes into the request body.
            applyLanguageFromPrefs();
            bindViews();

            // Without a network the questions are never requested, so the spinners stay empty and
            // only the network error is shown.
            if (NetworkUtils.isNetworkAvailable(SecurityQuestionActivity.this)) {
                fetchSecurityQuestions();

            } else {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(R.string.error_check_network);
            }
        } else {
            // Not logged in: the language comes from the choice the login screen saved in a
            // separate preferences file, and no token is read.
            loadLanguageSelection();
            bindViews();
            if (NetworkUtils.isNetworkAvailable(SecurityQuestionActivity.this)) {
                fetchSecurityQuestions();
            } else {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(R.string.error_check_network);
            }
        }
    }

    /**
     * Reads the language chosen on the login screen and sets
     * the language code and language name from it.
     */

    private void loadLanguageSelection() {
        // The local prefs shadows the field, so the field keeps pointing at the main preferences
        // file that onCreate assigned.
        SharedPreferences prefs = this.getSharedPreferences("Login_Language_Selected", Context.MODE_PRIVATE);
        dialectCode = prefs.getString("phhDialectCd", "");
        // Example: a stored "5" sets languageCode "es" and languageName "Spanish"; languageName is
        // later sent as language in the terms request.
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
    }

    /**
     * Reads the stored dialect code from Shared Preference and sets
     * the language code and language name from it.
     */
    private void applyLanguageFromPrefs() {
        // Unlike loadLanguageSelection, this reassigns the prefs field; the local dialectCode
        // shadows the field, so the field keeps the value onCreate read.
        prefs = this.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        String dialectCode = prefs.getString("phhDialectCd", "");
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
    }

    /**
     * Fetches the security questions for the login language from the backend,
     * stores them encrypted in the Database
     * and loads the first spinner with the questions.
     */

    private void fetchSecurityQuestions() {
        try {
            // The body is built as an argument, and buildFetchQuestionsBody shows the progress
            // dialog, so the dialog is up before the request is sent; each of the three callbacks
            // dismisses it.
            questionRequest = new RequestHelper(SecurityQuestionActivity.this);
            questionRequest.requestString(1, "https://api.driverapp.example/v2.0/service/data/personalize/getQuestionListDetailsReg", buildFetchQuestionsBody(), buildFetchQuestionsHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    // The table is emptied before any insert, so it holds only the rows of the
                    // latest response and loadQuestionsIntoSpinner never sees older copies of a
                    // question.
                    NetworkUtils.deleteAllRows("SECURITY_QUESTION_DETAIL", database);
                    ProgressDialogHelper.getInstance().dismiss();
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // An empty array leaves the table empty and spinner one without an
                        // adapter.
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjResponse = jsonArray.getJSONObject(i);
                                // optString returns an empty string for a missing key, so an
                                // incomplete item is still stored rather than stopping the loop.
                                String loginPreferenceValue = jsonObjResponse.optString("loginPreferenceValue");
                                String loginPreferencename = jsonObjResponse.optString("loginPreferenceName");
                                String question_id = jsonObjResponse.optString("questionID");
                                String answer = jsonObjResponse.optString(answerKey);
                                String login = jsonObjResponse.optString(loginKey);
                                String question = jsonObjResponse.optString("question");
                                encryptedValues = new ArrayList<>();
                                // All six values are encrypted with the cipher chosen by API
                                // level, the same split used when reading preferences.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                                    encryptedValues.add(AesIvCipher.encryptString("AES", loginPreferencename));
                                    encryptedValues.add(AesIvCipher.encryptString("AES", loginPreferenceValue));
                                    encryptedValues.add(AesIvCipher.encryptString("AES", question_id));
                                    encryptedValues.add(AesIvCipher.encryptString("AES", answer));
                                    encryptedValues.add(AesIvCipher.encryptString("AES", login));
                                    encryptedValues.add(AesIvCipher.encryptString("AES", question));
                                } else {
                                    encryptedValues.add(AesKeyCipher.encryptString("AES", loginPreferencename));
                                    encryptedValues.add(AesKeyCipher.encryptString("AES", loginPreferenceValue));
                                    encryptedValues.add(AesKeyCipher.encryptString("AES", question_id));
                                    encryptedValues.add(AesKeyCipher.encryptString("AES", answer));
                                    encryptedValues.add(AesKeyCipher.encryptString("AES", login));
                                    encryptedValues.add(AesKeyCipher.encryptString("AES", question));
                                }
                                // Column names in the same order as encryptedValues; reordering
                                // either list stores values in the wrong columns.
                                String[] parameterName = new String[]{"LOGIN_PREFRENCE_NAME", "LOGIN_PREFRENCE_VALUE", "QUESTION_ID", "ANSWER", "LOGIN", "QUESTION"};

                                questionDao.insertValues(parameterName, encryptedValues, AppConstants.securityQuestionDetailUri);
                            }
                            // Spinner one is filled from the table, not from the JSON, so it shows
                            // exactly what was stored; the listeners are attached only after the
                            // adapter exists.
                            loadQuestionsIntoSpinner();
                            setSpinnerListeners();
                        } else {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    } catch (JSONException e) {
                        Log.d("JsonEx:", e.toString());
                        ProgressDialogHelper.getInstance().dismiss();
                    } catch (Exception e) {
                        Log.d("DecryptionEx:", e.toString());
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception error) {
            Log.d("onErrorResponse", error.toString());
        }
    }

    /**
     * Handles the spinner value selection block
     * If user tries to select the same question in second
     * Spinner box then it will not allowed this operation.
     * Same logic applies to third Spinners box.
     */
    private void setSpinnerListeners() {
        // The listeners chain the spinners: a choice in one rebuilds the adapter of the next with
        // only the questions not yet taken.
        firstQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Back on the prompt: the stage drops to 0 and spinner two is rebound to the
                // current questionLabels list.
                if (position == 0) {
                    questionStage = 0;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(SecurityQuestionActivity.this, R.layout.security_spin_textview, questionLabels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    secondQuestionSpinner.setAdapter(adapter);
                } else {
                    handleFirstQuestionSelected();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(R.string.select_question_one);
            }
        });

        secondQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // questionLabels is reset to just the prompt before either branch runs;
                // handleSecondQuestionSelected appends to this list, so the reset must come first.
                questionLabels = new ArrayList<>();
                questionLabels.add(getResources().getString(R.string.select_seq_question));
                if (i == 0) {
                    // Prompt chosen in spinner two: the stage becomes 1 and spinner three offers
                    // only the prompt.
                    questionStage = 1;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(SecurityQuestionActivity.this, R.layout.security_spin_textview, questionLabels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    thirdQuestionSpinner.setAdapter(adapter);
                } else {
                    handleSecondQuestionSelected();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(R.string.select_question_second);
            }
        });
        thirdQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 in spinner 3 is the prompt. It lowers the stage to 2 so submit is
                // refused until a real question is chosen.
                if (i == 0) {
                    // The stage is only ever lowered here; a stage of 0 or 1 is left as it is.
                    if (questionStage > 2) {
                        questionStage = 2;
                    }
                } else {
                    handleThirdQuestionSelected();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(R.string.select_question_one);
            }
        });
    }

    /**
     * The stage reaches 3 only when it is already 2 or more, that is when spinners one and two are
     * past their prompts; otherwise the id is still stored but submit stays blocked.
     */
    private void handleThirdQuestionSelected() {
        if (questionStage >= 2) {
            questionStage = 3;
        }
        // Labels are matched by text and the loop stops at the first match, so when two rows share
        // a label the earlier row's id is taken.
        for (int index = 0; index < questions.size(); index++) {
            if (thirdQuestionSpinner.getSelectedItem().toString().equals(questions.get(index).getAnswer())) {
                selectedQuestionIds[2] = questions.get(index).getQuestion();
                break;
            }
        }
    }

    private void handleSecondQuestionSelected() {
        // The stage becomes 2 only when spinner one is past its prompt. Example: spinner one at
        // position 3 gives 2, and spinner one at position 0 gives 1.
        questionStage = firstQuestionSpinner.getSelectedItemPosition() > 0 ? 2 : 1;
        for (int index = 0; index < questions.size(); index++) {
            if (secondQuestionSpinner.getSelectedItem().toString().equals(questions.get(index).getAnswer())) {
                selectedQuestionIds[1] = questions.get(index).getQuestion();
                break;
            }
        }
        // Appends to the prompt-only list the listener just created, skipping the ids in slots 0
        // and 1. Example: with questions A, B, C and D, and A and B chosen, spinner three offers
        // the prompt, C and D.
        for (int index = 0; index < questions.size(); index++) {
            if (!questions.get(index).getQuestion().equals(selectedQuestionIds[0]) &&
                    !questions.get(index).getQuestion().equals(selectedQuestionIds[1])) {
                questionLabels.add(questions.get(index).getAnswer());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(SecurityQuestionActivity.this, R.layout.security_spin_textview, questionLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        thirdQuestionSpinner.setAdapter(adapter);
    }

    /**
     * Handles a selection in spinner 1: stores the selected question id
     * in the selectedQuestionIds array and fills spinner 2 with all
     * questions except the one selected in spinner 1.
     */
    private void handleFirstQuestionSelected() {
        questionStage = 1;
        for (int index = 0; index < questions.size(); index++) {
            if (firstQuestionSpinner.getSelectedItem().toString().equals(questions.get(index).getAnswer())) {
                selectedQuestionIds[0] = questions.get(index).getQuestion();
                break;
            }
        }
        questionLabels = new ArrayList<>();
        questionLabels.add(getResources().getString(R.string.select_seq_question));
        // Example: with questions A, B and C, and A chosen in spinner one, spinner two offers the
        // prompt, B and C.
        for (int index = 0; index < questions.size(); index++) {
            if (!questions.get(index).getQuestion().equals(selectedQuestionIds[0])) {
                questionLabels.add(questions.get(index).getAnswer());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(SecurityQuestionActivity.this, R.layout.security_spin_textview, questionLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondQuestionSpinner.setAdapter(adapter);
    }

    /**
     * Headers for the question-list call: JSON content type, the user name as X-USER, X-AUTH-ST
     * and the device type.
     */
    private HashMap<String, String> buildFetchQuestionsHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(contentTypeHeader, jsonContentType);
        headers.put(userHeader, sybaseUserName);
        // the short-term token is only known after a login
        if (loginFlag) {
            headers.put(authStHeader, stToken);
        } else {
            // The X-AUTH-ST key is still sent, with an empty value, rather than left out.
            headers.put(authStHeader, "");
        }
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * Besides building {"dialectCd", "userName"}, this shows the progress dialog, which is
     * dismissed only by the fetch callbacks, so it belongs only in the argument list of the fetch
     * request.
     */
    private JSONObject buildFetchQuestionsBody() {
        JSONObject body = new JSONObject();
        ProgressDialogHelper.getInstance().show(SecurityQuestionActivity.this);
        try {
            body.put("dialectCd", dialectCode);
            body.put(userNameKey, sybaseUserName);
        } catch (Exception error) {
            Log.d("onErrorResponse", error.toString());
        }
        return body;
    }

    /**
     * The save call carries no user or token header; the user name goes inside each body entry
     * instead.
     */
    private HashMap<String, String> buildSaveAnswersHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(contentTypeHeader, jsonContentType);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * Prepares the json body with the three selected questions and their answers.
     */
    private JSONObject buildSaveAnswersBody() throws JSONException {
        // Example result: {"data":[{"answer":text of field
        // one,"userName":user,"questionSEQNO":"1","questionId":id 0}, then the same for "2" and
        // "3"]}. With no questions loaded it returns {} without a data key.
        JSONArray data = new JSONArray();
        JSONObject body = new JSONObject();
        if (!questions.isEmpty()) {
            // Runs i = 0, 1, 2; each index takes its own answer field and id slot, and its
            // sequence number is the index plus one, as a string.
            for (int i = 0; i <= 2; i++) {
                JSONObject dataObj = new JSONObject();
                if (i == 0) {
                    dataObj.put(answerKey, firstAnswerField.getText().toString());
                    dataObj.put(userNameKey, sybaseUserName);
                    dataObj.put(questionSeqKey, "1");
                    dataObj.put(questionIdKey, selectedQuestionIds[0]);
                } else if (i == 1) {
                    dataObj.put(answerKey, secondAnswerField.getText().toString());
                    dataObj.put(userNameKey, sybaseUserName);
                    dataObj.put(questionSeqKey, "2");
                    dataObj.put(questionIdKey, selectedQuestionIds[1]);
                } else if (i == 2) {
                    dataObj.put(answerKey, thirdAnswerField.getText().toString());
                    dataObj.put(userNameKey, sybaseUserName);
                    dataObj.put(questionSeqKey, "3");
                    dataObj.put(questionIdKey, selectedQuestionIds[2]);
                }
                data.put(dataObj);
            }
            body.put("data", data);
        } else {
            Log.d("onErrorResponse", "QuestionList Empty");
        }
        return body;
    }

    /**
     * Wires submit, touch handling on the answer fields and the Done action; the spinner listeners
     * are set separately, once questions arrive.
     */
    private void setListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessageView.setVisibility(View.GONE);
                // The network is checked on every tap, and submit stops before any validation when
                // offline.
                if (NetworkUtils.isNetworkAvailable(SecurityQuestionActivity.this)) {
                    errorMessageView.setVisibility(View.GONE);
                    handleSubmit();
                } else {
                    errorMessageView.setVisibility(View.VISIBLE);
                    errorMessageView.setText(R.string.error_check_network);
                }
            }
        });
        // A touch restores the focusability that validateAnswers removed and clears the field's
        // error; returning false leaves the touch unconsumed, so the field still handles it
        // normally.
        firstAnswerField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                firstAnswerField.setFocusableInTouchMode(true);
                firstAnswerLayout.setErrorEnabled(false);
                firstAnswerField.setFocusable(true);
                return false;
            }
        });
        secondAnswerField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                secondAnswerField.setFocusableInTouchMode(true);
                secondAnswerLayout.setErrorEnabled(false);
                secondAnswerField.setFocusable(true);
                return false;
            }
        });
        thirdAnswerField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                thirdAnswerField.setFocusableInTouchMode(true);
                thirdAnswerLayout.setErrorEnabled(false);
                thirdAnswerField.setFocusable(true);
                return false;
            }
        });
        // Done on the last field hides the keyboard and drops focusability; returning false keeps
        // the default editor action handling.
        thirdAnswerField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(thirdAnswerField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    thirdAnswerField.setFocusable(false);
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged "securityQuestionFlag", the tag given only to the save request
        // in saveQuestionDetails; the other requests here are built from the activity context
        // instead.
        XFDApplication.getInstance().cancelPendingRequests("securityQuestionFlag");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the restore branch of onCreate; the token, corp code and language are not
        // saved, and they are read again in onCreate when loginFlag is set.
        outState.putSerializable("username", userName);
        outState.putSerializable("auth", password);
        outState.putSerializable("SybaseUserName", sybaseUserName);
        outState.putBoolean("loginflag", loginFlag);
    }

    /**
     * Controls the back-end api call on the basis of how many questions have
     * been selected by the user yet.
     */
    private void handleSubmit() {
        // A stage above 2 means all three spinners are past their prompts; only then are the
        // answers validated and sent.
        if (questionStage > 2) {
            boolean validationPassed = validateAnswers();
            if (validationPassed) {
                saveQuestionDetails();
            }
        } else {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(R.string.select_seq_question);
        }
    }

    /**
     * Makes backend api call which saves the selected Security Questions and Answers
     */
    private void saveQuestionDetails() {
        try {
            // The dialog shown here is dismissed in every callback.
            ProgressDialogHelper.getInstance().show(this);
            // The tag lets onDestroy cancel this request if the screen closes while it is pending.
            questionRequest = new RequestHelper("securityQuestionFlag");
            questionRequest.requestString(1, "https://api.driverapp.example/v2.0/service/data/personalize/updateQuestionDetailsReg", buildSaveAnswersBody(), buildSaveAnswersHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Both "true" and "false" lead on; any other value only dismisses
                                // the dialog and leaves the screen as it is, and a missing Status
                                // key throws the JSONException caught below.
                                if (jsonObject.getString(statusKey).equals("true") || jsonObject.getString(statusKey).equals(falseValue)) {
                                    // Logged-in users go straight to the terms check; others must
                                    // log in first, and login() then reaches the same check.
                                    if(loginFlag){
                                        checkTermsAndNavigate();
                                    }else {
                                        proceedToLogin();
                                    }
                                }
                            } catch (JSONException e) {
                                Log.d("JsonEx:", e.toString());
                                ProgressDialogHelper.getInstance().dismiss();
                            }
                        }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception error) {
            Log.d("onErrorResponse", error.toString());
        }
    }

    /**
     * Offline, this shows the network error and stops, leaving the answers saved on the server
     * without the user being logged in.
     */
    private void proceedToLogin() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            errorMessageView.setVisibility(View.GONE);
            login();
        } else {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(R.string.error_check_network);
        }
    }

    /**
     * Needs stToken, corpCode, dialectCode, languageName and the user name. In the logged-in path
     * onCreate reads them; otherwise login() reloads them just before calling this.
     */
    private void checkTermsAndNavigate() {
        try {
            ProgressDialogHelper.getInstance().show(this);
            apiClient = new RequestHelper(SecurityQuestionActivity.this);
            apiClient.requestString(1, "https://api.driverapp.example/v2.0/service/data/personalize/TNCPolicy", buildTncBody(), buildTncHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // "true" opens the terms screen and "false" goes home, while any other
                        // value leaves the user here; request failures also go home, but an
                        // unparsable response only dismisses the dialog.
                        if (jsonObject.getString(statusKey).equals("true")) {

                            Intent intent = new Intent(SecurityQuestionActivity.this, TermsAndConditionActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (jsonObject.getString(statusKey).equals(falseValue)) {
                            ProgressDialogHelper.getInstance().dismiss();
                            goToHome();
                        }
                    } catch (JSONException e) {
                        ProgressDialogHelper.getInstance().dismiss();
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    dismissAndGoToHome();
                }

                @Override
                public void onBadResponse() {
                    dismissAndGoToHome();
                }
            });
        } catch (Exception error) {
            Log.d("onErrorResponse", error.toString());
        }
    }

    /**
     * Shared by the error and bad-response callbacks of the terms check, so a failed terms request
     * never keeps the user on this screen.
     */
    private void dismissAndGoToHome() {
        ProgressDialogHelper.getInstance().dismiss();
        goToHome();
    }

    /**
     * The token goes in X-AUTH-ST; there is no X-USER header, because the user name is sent in the
     * body as login.
     */
    private HashMap<String, String> buildTncHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put(authStHeader, stToken);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }


    private JSONObject buildTncBody() {
        JSONObject tncBody = new JSONObject();
        String docType = "TNC";
        String countryName;
        String app_Type = "Native";
        // This local string shadows the loginFlag field, so the body always sends "true" whatever
        // the field holds.
        String loginFlag = "true";
        // corpCode picks the country, and dialect "5" turns it to Mexico, except under MX, which
        // is Mexico anyway. Examples: "FA" with "3" gives "US", "CA" with "5" gives "Mexico", and
        // an unknown corp code with "1" gives "Canada".
        if (corpCode.equalsIgnoreCase("CA")) {
            if (dialectCode.equalsIgnoreCase("5"))
                countryName = mexicoCountry;
            else
                countryName = "Canada";
        } else if (corpCode.equalsIgnoreCase("FA")) {
            if (dialectCode.equalsIgnoreCase("5"))
                countryName = mexicoCountry;
            else
                countryName = "US";
        } else if (corpCode.equalsIgnoreCase("MX")) {
            countryName = mexicoCountry;
        } else {
            if (dialectCode.equalsIgnoreCase("5"))
                countryName = mexicoCountry;
            else
                countryName = "Canada";
        }
        try {
            tncBody.put("country", countryName);
            tncBody.put(loginKey, sybaseUserName);
            tncBody.put("corpCd", corpCode);
            tncBody.put("application_Type", app_Type);
            // languageName must be set before this runs; both branches of onCreate set it.
            tncBody.put(languageKey, languageName);
            tncBody.put("loginFlag", loginFlag);
            tncBody.put("docType", docType);
        } catch (Exception error) {
            Log.d("onErrorResponse", error.toString());
        }
        return tncBody;
    }

    /**
     * Routes to the BaseActivity after the Questions are completed,
     * clearing the activities above it.
     */
    private void goToHome() {
        Intent intent;
        intent = new Intent(this, BaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The EXIT extra is passed for BaseActivity to read, and finish() removes this screen from
        // the back stack.
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    /**
     * All three fields are checked, without stopping at the first blank one, so every error shows
     * at once; a blank field also loses focusability until its touch listener restores it.
     * Example: first and third blank gives two errors and false.
     */
    private boolean validateAnswers() {
        boolean allFieldChecked = true;
        String firstAnswer = firstAnswerField.getText().toString();
        if (!InputValidator.isNotBlank(firstAnswer)) {
            firstAnswerLayout.setError(getString(R.string.error_msg_answer));
            firstAnswerField.setFocusable(false);
            allFieldChecked = false;
        }
        String secondAnswer = secondAnswerField.getText().toString();
        if (!InputValidator.isNotBlank(secondAnswer)) {
            secondAnswerLayout.setError(getString(R.string.error_msg_answer));
            secondAnswerField.setFocusable(false);
            allFieldChecked = false;
        }
        String thirdAnswer = thirdAnswerField.getText().toString();
        if (!InputValidator.isNotBlank(thirdAnswer)) {
            thirdAnswerLayout.setError(getString(R.string.error_msg_answer));
            thirdAnswerField.setFocusable(false);
            allFieldChecked = false;
        }
        return allFieldChecked;
    }

    /**
     * Binds the UI components to respective member variables.
     */
    private void bindViews() {
        // Must run after setContentView, because findViewById searches the layout set there.
        submitButton = (Button) findViewById(R.id.activity_security_btn_submit);
        firstQuestionSpinner = (Spinner) findViewById(R.id.security_question_sp_select_option_one);
        secondQuestionSpinner = (Spinner) findViewById(R.id.security_question_sp_select_option_second);
        thirdQuestionSpinner = (Spinner) findViewById(R.id.security_question_sp_select_option_third);
        firstAnswerLayout = (TextInputLayout) findViewById(R.id.security_question_tv_answer_first);
        secondAnswerLayout = (TextInputLayout) findViewById(R.id.security_question_tv_answer_second);
        thirdAnswerLayout = (TextInputLayout) findViewById(R.id.security_question_tv_answer_third);
        firstAnswerField = (EditText) findViewById(R.id.security_question_edt_answer_first);
        secondAnswerField = (EditText) findViewById(R.id.security_question_edt_answer_second);
        thirdAnswerField = (EditText) findViewById(R.id.security_question_edt_answer_third);
        errorMessageView = (TextView) findViewById(R.id.tv_error_msg_prompt);
        selectTitleText = (TextView) findViewById(R.id.tv_security_question_activity_select_question_tittle);
        optionOneText = (TextView) findViewById(R.id.security_question_tv_select_option_one);
        optionTwoText = (TextView) findViewById(R.id.security_question_tv_select_option_second);
        optionThreeText = (TextView) findViewById(R.id.security_question_tv_select_option_third);
    }

    /**
     * Reads the rows back through getSecurityQuestions on the shared database handle and builds
     * the prompt plus one label per row from getAnswer.
     */
    private void loadQuestionsIntoSpinner() {
        questions = questionDao.getSecurityQuestions(database);
        questionLabels = new ArrayList<>();
        questionLabels.add(getResources().getString(R.string.select_seq_question));
        // With no rows, spinner one gets no adapter, and the listeners attached afterwards never
        // see a choice.
        if (!questions.isEmpty()) {
            for (int index = 0; index < questions.size(); index++) {
                questionLabels.add(questions.get(index).getAnswer());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(SecurityQuestionActivity.this, R.layout.security_spin_textview, questionLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            firstQuestionSpinner.setAdapter(adapter);
        }
    }

    /**
     * Login sends no token or user header; the credentials travel in the body.
     */
    private HashMap<String, String> buildLoginHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(contentTypeHeader, jsonContentType);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * Creates request body for login api
     */
    private JSONObject buildLoginBody() {
        JSONObject loginBody = new JSONObject();
        // The device id comes from a separate preferences file, and the literal "deviceId" is sent
        // when none was stored.
        SharedPreferences locationPrefs = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
        try {
            loginBody.put("deviceID", locationPrefs.getString("deviceId", "deviceId"));
            loginBody.put("deviceType", "mobile");
            // password and userName hold the values taken from the intent or the saved state in
            // onCreate.
            loginBody.put("userPwd", password);
            loginBody.put("realUserName", userName);
            loginBody.put("appName", "Android");
            loginBody.put("appVersion", "4.8.1");
        } catch (JSONException jsonEx) {
            Log.d("JsonEx:", jsonEx.toString());
        } catch (Exception dEx) {
            Log.d("DecryptionEx:", dEx.toString());
        }

        return loginBody;
    }

    private void login() {

        // The dialog is dismissed in every callback, and also when requestJsonObject throws a
        // JSONException.
        ProgressDialogHelper.getInstance().show(this);
        apiClient = new RequestHelper(SecurityQuestionActivity.this);
        try {
            apiClient.requestJsonObject(1,
                    "https://api.driverapp.example/v2.0/service/data/security/login", buildLoginBody(), buildLoginHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String result) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Only a "SUCCESS" status, in any letter case, continues; any
                                // other status just dismisses the dialog.
                                if (jsonObject.optString("status").equalsIgnoreCase("SUCCESS")) {
                                    SharedPreferences fromTouchIdSharedPref = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor fromTouchIdEditor = fromTouchIdSharedPref.edit();
                                    // commit writes synchronously, so this flag is stored before
                                    // the session details are saved.
                                    fromTouchIdEditor.putString("FromTouchIdForTouchButton", "NO");
                                    fromTouchIdEditor.commit();
                                    // The user details (with roles) and the session are stored first.
                                    // The values read below come from what these calls wrote.
                                    NetworkUtils.saveUserDetails(jsonObject, SecurityQuestionActivity.this);
                                    NetworkUtils.saveSessionDetails(jsonObject, SecurityQuestionActivity.this);
                                    // Reloading these fields here means the eligibility and terms
                                    // requests that follow send the token, user name and corp code
                                    // of this new session.
                                    dialectCode = fromTouchIdSharedPref.getString("phhDialectCd", "");
                                    // The cipher is chosen by API level, as in onCreate, so these
                                    // keys match what was stored.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                                        sybaseUserName = AesIvCipher.decryptString("AES", fromTouchIdSharedPref.getString(AesIvCipher.encryptString("AES", "login"), ""));
                                        corpCode = fromTouchIdSharedPref.getString("corpCode", "");
                                        stToken = AesIvCipher.decryptString("AES", fromTouchIdSharedPref.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
                                    } else {
                                        sybaseUserName = AesKeyCipher.decryptString("AES", fromTouchIdSharedPref.getString(AesKeyCipher.encryptString("AES", "login"), ""));
                                        corpCode = fromTouchIdSharedPref.getString("corpCode", "");
                                        stToken = AesKeyCipher.decryptString("AES", fromTouchIdSharedPref.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                                    }
                                    sessionManager.setLoggedIn();
                                    if (loginFlag) {
                                        applyLocale();
                                    }
                                    // Started without waiting for its answer; the terms check
                                    // below runs whatever the eligibility result is.
                                    checkSafeliteEligibility();
                                    // roles.hasDIBase equal to "false" keeps the user here with an
                                    // error and makes submit unclickable, while any other value
                                    // continues to the terms check; a missing key throws a
                                    // JSONException, which only dismisses the dialog.
                                    JSONObject roles = jsonObject.optJSONObject("roles");
                                    String hasDIBase = roles.getString("hasDIBase");
                                    if (hasDIBase.equalsIgnoreCase(falseValue)) {
                                        errorMessageView.setVisibility(View.VISIBLE);
                                        errorMessageView.setText(getResources().getString(R.string.error_account_auth));
                                        submitButton.setClickable(false);

                                    } else {
                                        checkTermsAndNavigate();
                                    }
                                }
                            } catch (JSONException jsonEx) {
                                ProgressDialogHelper.getInstance().dismiss();
                            } catch (Exception dEx) {
                                Log.d("DecryptionEx:", dEx.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Reads the prefs field (the main file) after login stored the session and decrypts ltToken,
     * stToken and login into X-AUTH-LT, X-AUTH-ST and X-USER; a missing ltToken or login entry
     * falls back to the key name as literal text.
     */
    private HashMap<String, String> buildSafeliteHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                headers.put(contentTypeHeader, jsonContentType);
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put(authStHeader, AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                headers.put(userHeader, AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
            } else {
                headers.put(contentTypeHeader, jsonContentType);
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put(authStHeader, AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                headers.put(userHeader, AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
            }
            headers.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception dEx) {
            Log.d("DecryptionEx:", dEx.toString());
        }

        return headers;
    }


    /**
     * Sends bkdn, psnId, clientNo and corpCode from the main preferences; only psnId is stored
     * encrypted, and a missing entry falls back to the key name as literal text.
     */
    private JSONObject buildSafeliteBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("bkdn", prefs.getString("bkdn", "bkdn"));
            String psnid;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                psnid = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID"));
            } else {
                psnid = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
            }
            body.put("psnId", psnid);
            body.put("clientNo", prefs.getString("clientNumber", "clientNumber"));
            body.put("corpCode", prefs.getString("corpCode", "corpCode"));
        } catch (JSONException jsonEx) {
            Log.d("JsonEx:", jsonEx.toString());
        } catch (Exception dEx) {
            Log.d("DecryptionEx:", dEx.toString());
        }

        return body;
    }

    private void checkSafeliteEligibility() {
        ProgressDialogHelper.getInstance().show(this);
        apiClient = new RequestHelper(SecurityQuestionActivity.this);
        try {
            apiClient.requestJsonObject(1,
                    "https://api.driverapp.example/v2.0/service/data/location/checkSafeliteEligibility", buildSafeliteBody(), buildSafeliteHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String result) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Only a "true" answer is written to preferences; a false answer
                                // leaves any value stored earlier in place.
                                if (jsonObject.getString("safeliteEligibility").equalsIgnoreCase("true")) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("isSafeLiteElgible", jsonObject.getString("safeliteEligibility"));
                                    editor.commit();
                                }
                            } catch (JSONException jsonEx) {
                                Log.d("JsonEx:", jsonEx.toString());
                                ProgressDialogHelper.getInstance().dismiss();
                            }
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Applies Locale and sets the locale on UI components.
     * Updates UI elements such as Buttons, Hints and Labels according
     * to applied Locale
     */
    private void applyLocale() {
        // Maps the dialect the same way as the other helpers, then sets the default Locale and the
        // base context's configuration; afterwards each visible label and hint is set again from
        // the resources.
        SharedPreferences prefs = this.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        String dialectCode = prefs.getString("phhDialectCd", "");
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
        // Example: dialect "3" gives languageCode "fr" and so Locale("fr").
        locale = new Locale(languageCode);
        Locale.setDefault(locale);
        configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        submitButton.setText(getResources().getString(R.string.button_submit));
        firstAnswerLayout.setHint(getResources().getString(R.string.select_answer_one));
        secondAnswerLayout.setHint(getResources().getString(R.string.select_answer_second));
        thirdAnswerLayout.setHint(getResources().getString(R.string.select_answer_third));
        selectTitleText.setText(getResources().getText(R.string.select_seq_question_tittle));
        optionOneText.setText(getResources().getText(R.string.select_question_one));
        optionTwoText.setText(getResources().getText(R.string.select_question_second));
        optionThreeText.setText(getResources().getText(R.string.select_question_third));
    }
}
