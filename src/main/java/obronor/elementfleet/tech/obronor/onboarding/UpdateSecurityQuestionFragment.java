/*
 * Lets a signed-in user review and change their three security questions and answers. On view
 * creation it decrypts the stored short-term token, long-term token and user name, then chains two
 * requests: the first returns the user's saved questions and answers, the second returns the full
 * question catalogue, which is written encrypted to a local table and read back to fill three
 * spinners. Each spinner's choice narrows the next spinner's options so no question repeats, and
 * saved answers are prefilled until the third spinner reports its first selection. Submit checks
 * that all three answers are filled in, then posts them. A missing short-term token at start, or
 * an authentication error from a request, opens a Touch ID dialog whose callbacks either repeat
 * the pending step or leave the screen.
 */
package obronor.elementfleet.tech.obronor.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.database.DatabaseAccessor;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.securityquestion.SecurityQuestionAnswer;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.AppConstants;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Hosted by an activity that implements NotificationListener, and registered as the
 * TouchIdListener of the login dialog it opens, so onTouchIdSuccess and onTouchIdFailure decide
 * what happens after re-authentication.
 */
public class UpdateSecurityQuestionFragment extends Fragment implements TouchIdListener {

    /**
     * Used as the log tag for JSON and request exceptions throughout the class.
     */
    String logTag = "Exception";
    private String language;
    private NotificationListener listener;
    private Spinner firstSpinner;
    private Spinner secondSpinner;
    private Spinner thirdSpinner;
    private EditText firstAnswer;
    private EditText secondAnswer;
    private EditText thirdAnswer;
    /**
     * Option list handed to the next spinner's adapter. It is rebuilt from securityQuestions on
     * every selection change, so it only holds the entries not already chosen in the spinners
     * above.
     */
    private List<String> remainingOptions;
    /**
     * Full catalogue read back from the local table. Each entry's getAnswer value is the text
     * shown in a spinner, and its getQuestion value is the id stored in selectedQuestionIds and
     * sent as questionId.
     */
    private List<SecurityQuestionAnswer> securityQuestions;
    private Button submitButton;
    private Button cancelButton;
    /**
     * False until the third spinner's listener has run once. While false, selection changes keep
     * the prefilled answers and the populate methods preselect the saved question. Once true,
     * changing a question clears that row's answer and preselection stops.
     */
    private boolean questionSelected;
    /**
     * Three slots for spinner rows one to three. They hold the ids used both to exclude choices
     * from later spinners and to build the update request.
     */
    private String[] selectedQuestionIds;
    private SQLiteDatabase database;
    /**
     * Saved answers from the first request. Each PolicyInfo holds the answer in title, the
     * question id in body, the sequence number in link and the question text in footer.
     */
    private List<PolicyInfo> questionList;
    private DatabaseAccessor questionStore;
    private RequestHelper networkClient;
    private List<String> answerList;
    /**
     * Sent as X-AUTH-ST on the catalogue and update requests. A null or empty value at start
     * triggers Touch ID, and onTouchIdSuccess reads it again.
     */
    private String stToken;
    private String dialectCode;
    /**
     * Sent as X-AUTH-LT, only on the saved-answers request.
     */
    private String ltToken;
    private String userName;
    private SharedPreferences preferences;
    private TextInputLayout firstLayout;
    private TextInputLayout secondLayout;
    private TextInputLayout thirdLayout;
    private TextView errorMessageView;
    /**
     * Records whether the next Touch ID success should resend the update (true, set by Submit) or
     * restart loading (false).
     */
    private boolean submitPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pan mode moves the window instead of resizing it, so the focused answer field stays
        // visible above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Relies on onAttach having already stored the host activity as listener. onAttach runs
        // before onCreateView.
        listener.updateState(getResources().getString(R.string.update_security_question), false);

        // The argument or saved value read here is overwritten a few lines below by loadLanguage,
        // which reads the stored Language preference.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            language = bundle == null ? null : bundle.getString("language");
        } else {
            language = (String) savedInstanceState.getSerializable("language");
        }
        questionSelected = false;
        // Fixed at three entries, one per spinner row. Unset slots stay null until
        // saveSelectedQuestion fills them.
        selectedQuestionIds = new String[3];
        preferences = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        loadLanguage();
        View view = inflater.inflate(R.layout.fragment_update_security_question, container, false);
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        // This readable handle is used for clearing and reading the question table. Inserts go
        // through the content resolver accessor on the next line instead.
        database = databaseHelper.getReadableDatabase();
        questionStore = new DatabaseAccessor(getContext().getContentResolver());
        remainingOptions = new ArrayList<>();
        securityQuestions = new ArrayList<>();
        submitButton = (Button) view.findViewById(R.id.activity_security_btn_submit);
        cancelButton = (Button) view.findViewById(R.id.activity_security_btn_cancel);
        firstSpinner = (Spinner) view.findViewById(R.id.security_question_sp_select_option_one);
        secondSpinner = (Spinner) view.findViewById(R.id.security_question_sp_select_option_second);
        thirdSpinner = (Spinner) view.findViewById(R.id.security_question_sp_select_option_third);
        firstLayout = (TextInputLayout) view.findViewById(R.id.security_question_tv_answer_first);
        secondLayout = (TextInputLayout) view.findViewById(R.id.security_question_tv_answer_second);
        thirdLayout = (TextInputLayout) view.findViewById(R.id.security_question_tv_answer_third);
        firstAnswer = (EditText) view.findViewById(R.id.security_question_edt_answer_first);
        secondAnswer = (EditText) view.findViewById(R.id.security_question_edt_answer_second);
        thirdAnswer = (EditText) view.findViewById(R.id.security_question_edt_answer_third);
        errorMessageView = (TextView) view.findViewById(R.id.changepwd_tv_error_msg_prompt);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached before any data arrives. Submitting before the catalogue loads
        // sends an empty body, because buildUpdateBody returns an empty object when
        // securityQuestions is empty.
        setupClickListeners();
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        dialectCode = sharedPreferences.getString("phhDialectCd", "");
        try {
            // API 27 and later use AesIvCipher, and older versions use AesKeyCipher. The
            // preference keys are themselves stored encrypted, so each key is encrypted with the
            // same cipher before lookup. Writes elsewhere must use the same cipher for the values
            // to be found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                stToken = AesIvCipher.decryptString("AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
                userName = AesIvCipher.decryptString("AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "login"), "login"));
                ltToken = AesIvCipher.decryptString("AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken"));
            } else {
                stToken = AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                userName = AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
                ltToken = AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken"));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:",e.toString());
        }
        // Without a short-term token the user has to authenticate first
        if(stToken == null || stToken.equalsIgnoreCase("")){
            // Clearing the flag makes a later Touch ID success restart loading rather than submit.
            submitPending = false;
            launchTouchIdAuth();
        }else{
            // With no network, nothing is requested and the error text stays until the fragment is
            // recreated.
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                fetchQuestionDetails();
            } else {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(R.string.error_check_network);
            }
        }

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.d(context.toString(), " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Maps the stored Language preference to a locale and makes it the default. For example,
     * "Spanish" in any case gives "es", "French" gives "fr", and an empty or other value such as
     * "German" gives "en".
     */
    private void loadLanguage() {
        preferences = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        language = preferences.getString("Language", "");
        String lan = language.equalsIgnoreCase("French") ? "fr" : language.equalsIgnoreCase("Spanish") ? "es" : "en";
        Locale locale = new Locale(lan);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        // On Android N and later the configuration is applied through createConfigurationContext.
        // Older versions update the base context's resources in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            getActivity().getBaseContext().createConfigurationContext(config);
        } else {
            config.locale = locale;
            getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
        }

    }

    /**
     * First step of loading. The body builder shows the progress dialog as a side effect, so the
     * dialog appears before the request goes out, and every callback below dismisses it.
     */
    private void fetchQuestionDetails() {
        try {
            questionList = new ArrayList<>();
            networkClient = new RequestHelper(getContext());
            networkClient.requestString(1, "https://api.mobileservice.example/v2.0/service/data/personalize/getQuestionDetails", buildQuestionDetailsBody(), buildLtHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        Log.i("response", "onSuccess");
                        // An empty array stops the chain here: the catalogue is not fetched and
                        // the spinners stay without adapters.
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json_data = jsonArray.getJSONObject(i);

                                String answerText = json_data.optString("answer");
                                String questionId = json_data.optString("questionID");
                                String questionSEQNO = json_data.optString("questionSEQNO");
                                String questionTxt = json_data.optString("questionTxt");

                                // PolicyInfo is reused as a plain holder. findPreselectedIndex
                                // later reads link as the sequence number, footer as the question
                                // text and title as the answer.
                                PolicyInfo policyInfo = new PolicyInfo();
                                policyInfo.setTitle(answerText);
                                policyInfo.setBody(questionId);
                                policyInfo.setLink(questionSEQNO);
                                policyInfo.setFooter(questionTxt);

                                questionList.add(policyInfo);
                            }

                            // Called only after questionList is filled, because the spinner
                            // preselection done after the catalogue loads looks up entries in that
                            // list.
                            fetchQuestionList();
                        } else {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    } catch (JSONException e) {
                        Log.d(logTag, e.toString());
                    }
                }

                @Override
                public void onErrorResponse(String message) {
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception e) {
            Log.d(logTag, e.toString());
        }
    }

    /**
     * Second step of loading, authenticated with the short-term token. On success it replaces the
     * local question table, then loads the spinners from it. On an authentication error it opens
     * Touch ID with submitPending still false, so success restarts loading.
     */
    private void fetchQuestionList() {
        try {
            networkClient = new RequestHelper(getContext());
            networkClient.requestString(1, "https://api.mobileservice.example/v2.0/service/data/personalize/getQuestionListDetails", buildQuestionListBody(), buildStHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String res) {
                    // The table is cleared before parsing, so it is emptied even when the response
                    // is an empty array or fails to parse.
                    NetworkUtils.deleteAllRows("SECURITY_QUESTION_DETAIL", database);

                    ProgressDialogHelper.getInstance().dismiss();
                    try {
                        JSONArray jsonArray = new JSONArray(res);
                        Log.d("see", "onSuccess");
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json_data = jsonArray.getJSONObject(i);
                                String loginPreferenceValue = json_data.optString("loginPreferenceValue");
                                String loginPreferenceName = json_data.optString("loginPreferenceName");
                                String questionID = json_data.optString("questionID");
                                String answer = json_data.optString("answer");
                                String login = json_data.optString("login");
                                String question = json_data.optString("question");
                                // Each of the six fields is encrypted with the same
                                // version-dependent cipher used for the tokens before it is
                                // stored.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                    answerList = new ArrayList<>();
                                    answerList.add(AesIvCipher.encryptString("AES", loginPreferenceName));
                                    answerList.add(AesIvCipher.encryptString("AES", loginPreferenceValue));
                                    answerList.add(AesIvCipher.encryptString("AES", questionID));
                                    answerList.add(AesIvCipher.encryptString("AES", answer));
                                    answerList.add(AesIvCipher.encryptString("AES", login));
                                    answerList.add(AesIvCipher.encryptString("AES", question));
                                } else {
                                    answerList = new ArrayList<>();
                                    answerList.add(AesKeyCipher.encryptString("AES", loginPreferenceName));
                                    answerList.add(AesKeyCipher.encryptString("AES", loginPreferenceValue));
                                    answerList.add(AesKeyCipher.encryptString("AES", questionID));
                                    answerList.add(AesKeyCipher.encryptString("AES", answer));
                                    answerList.add(AesKeyCipher.encryptString("AES", login));
                                    answerList.add(AesKeyCipher.encryptString("AES", question));
                                }

                                // This local array of column names hides the questionList field
                                // inside the loop. Its order must match answerList: name, value,
                                // question id, answer, login, question.
                                String[] questionList = {"LOGIN_PREFRENCE_NAME", "LOGIN_PREFRENCE_VALUE", "QUESTION_ID",
                                        "ANSWER", "LOGIN", "QUESTION"};

                                questionStore.insertValues(questionList, answerList, AppConstants.securityQuestionDetailUri);
                            }

                            // Spinner listeners are attached only after the first adapter is set.
                            // The first spinner's selection callback then fills the second
                            // spinner, and the second fills the third.
                            loadQuestionsFromDb();
                            setupFirstSpinnerListener();
                            setupSecondSpinnerListener();
                            setupThirdSpinnerListener();
                        } else {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    } catch (JSONException e) {
                        Log.d(logTag, e.toString());
                    } catch (Exception e) {
                        Log.d("DecryptionEx:",e.toString());
                    }
                }

                @Override
                public void onErrorResponse(String err) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // The error text is matched by substring. Either "401" or "AuthFailureError"
                    // anywhere in it counts as an expired session.
                    if (err.contains("401") || err.contains("AuthFailureError")) {
                        launchTouchIdAuth();
                    }
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception e) {
            Log.d(logTag, e.toString());
        }
    }

    /**
     * When the first question changes, the second spinner is rebuilt from every catalogue entry
     * except the new first choice. For example, with questions A, B, C and D and B chosen first,
     * the second spinner offers A, C and D.
     */
    private void setupFirstSpinnerListener() {
        firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // During the initial cascade the prefilled answer is kept. After that, choosing a
                // different question empties the answer so a stale answer is not sent with it.
                if (questionSelected) {
                    firstAnswer.setText("");
                }

                saveSelectedQuestion(0, firstSpinner);
                remainingOptions = new ArrayList<>();
                for (int index = 0; index < securityQuestions.size(); index++) {
                    if (!securityQuestions.get(index).getQuestion().equals(selectedQuestionIds[0])) {
                        remainingOptions.add(securityQuestions.get(index).getAnswer());
                    }
                }
                // Resetting the second adapter also causes its own selection callback to run,
                // which rebuilds the third spinner. A change in the first row therefore ripples
                // down through both rows below it.
                populateSecondSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void setupSecondSpinnerListener() {
        secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Excludes both earlier choices. Continuing the example, with B first and A
                // second, the third spinner offers C and D.
                remainingOptions = new ArrayList<>();
                if (questionSelected) {
                    secondAnswer.setText("");
                }
                saveSelectedQuestion(1, secondSpinner);

                for (int index = 0; index < securityQuestions.size(); index++) {
                    if (!securityQuestions.get(index).getQuestion().equals(selectedQuestionIds[0])
                            && !securityQuestions.get(index).getQuestion().equals(selectedQuestionIds[1])) {
                        remainingOptions.add(securityQuestions.get(index).getAnswer());
                    }
                }
                populateThirdSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void setupThirdSpinnerListener() {
        thirdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (questionSelected) {
                    thirdAnswer.setText("");
                }

                saveSelectedQuestion(2, thirdSpinner);
                // Set only here, so prefilling and preselection continue until the whole cascade
                // has reached the third spinner once.
                questionSelected = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Finds the catalogue entry whose display text equals the spinner's current item and stores
     * its id in the given slot. The first match wins, and if nothing matches the slot keeps its
     * earlier value.
     */
    private void saveSelectedQuestion(int index, Spinner securityOption) {
        for (int i = 0; i < securityQuestions.size(); i++) {
            if (securityOption.getSelectedItem().toString().equals(securityQuestions.get(i).getAnswer())) {
                selectedQuestionIds[index] = securityQuestions.get(i).getQuestion();
                break;
            }
        }
    }

    /**
     * Headers for the saved-answers request, which authenticates with the long-term token.
     */
    private HashMap<String, String> buildLtHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-USER", userName);
        headers.put("X-AUTH-LT", ltToken);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /**
     * Shows the shared progress dialog as well as building the body. The callers rely on this to
     * display it before the request starts.
     */
    private JSONObject buildQuestionDetailsBody() {
        JSONObject params = new JSONObject();
        ProgressDialogHelper.getInstance().show(getContext());
        try {
            params.put("dialectCd", dialectCode);
            params.put("userName", userName);

        } catch (Exception e) {
            Log.d(logTag, e.toString());
        }
        return params;
    }

    /**
     * Headers for the catalogue and update requests, which authenticate with the short-term token.
     */
    private HashMap<String, String> buildStHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-USER", userName);
        headers.put("X-AUTH-ST", stToken);
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    private JSONObject buildQuestionListBody() {
        JSONObject params = new JSONObject();
        ProgressDialogHelper.getInstance().show(getContext());
        try {
            params.put("dialectCd", dialectCode);
            params.put("userName", userName);
        } catch (Exception e) {
            Log.d(logTag, e.toString());
        }
        return params;
    }

    /**
     * Builds {"data":[three entries],"userName":...}. Each entry pairs an answer field with the id
     * in the matching slot and sequence numbers "1" to "3". An empty catalogue gives an empty
     * object.
     */
    private JSONObject buildUpdateBody() throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        if (!securityQuestions.isEmpty()) {
            // Indices 0, 1 and 2 map to the first, second and third rows. The branch chain has no
            // other case.
            for (int i = 0; i <= 2; i++) {
                JSONObject json = new JSONObject();
                if (i == 0) {
                    json.put("answer", firstAnswer.getText().toString());
                    json.put("userName", userName);
                    json.put("questionSEQNO", "1");
                    json.put("questionId", selectedQuestionIds[0]);
                } else if (i == 1) {
                    json.put("answer", secondAnswer.getText().toString());
                    json.put("userName", userName);
                    json.put("questionSEQNO", "2");
                    json.put("questionId", selectedQuestionIds[1]);
                } else if (i == 2) {
                    json.put("answer", thirdAnswer.getText().toString());
                    json.put("userName", userName);
                    json.put("questionSEQNO", "3");
                    json.put("questionId", selectedQuestionIds[2]);
                }
                array.put(json);
            }
            jsonObject.put("data", array);
            jsonObject.put("userName", userName);
        }
        return jsonObject;
    }

    private void setupClickListeners() {

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Submit needs all three answers to be non-empty. Each check also marks its field
                // with an error as a side effect.
                if (!validateFirstAnswer() || !validateSecondAnswer() || !validateThirdAnswer()) {
                    //Do nothing
                } else {
                    // Set before sending, so if the update gets an authentication error, a Touch
                    // ID success resends it instead of reloading.
                    submitPending = true;
                    submitQuestions();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without sending anything. The spinner and field contents are discarded
                // with the fragment.
                getFragmentManager().popBackStack();
            }
        });

        // Touching a field clears its error and restores touch focus, which focusAnswerField or
        // the Done action may have turned off. Returning false lets the normal touch handling
        // continue.
        firstAnswer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                firstAnswer.setFocusableInTouchMode(true);
                firstLayout.setErrorEnabled(false);
                return false;
            }

        });

        secondAnswer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                secondAnswer.setFocusableInTouchMode(true);
                secondLayout.setErrorEnabled(false);
                return false;
            }

        });

        thirdAnswer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                thirdAnswer.setFocusableInTouchMode(true);
                thirdLayout.setErrorEnabled(false);
                return false;
            }

        });

        // On Done in the last field, the keyboard is hidden and the field gives up focus.
        // Returning false still lets the default editor action run.
        thirdAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

                    if (inputMethodManager != null)
                        inputMethodManager.hideSoftInputFromWindow(thirdAnswer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    thirdAnswer.setFocusable(false);
                }
                return false;
            }
        });
    }

    /**
     * Posts the three chosen questions and answers. Success requires a JSON body whose Status
     * string is exactly "true". Any other status or unparsable body only dismisses the progress
     * dialog.
     */
    private void submitQuestions() {
        try {
            ProgressDialogHelper.getInstance().show(getContext());
            networkClient = new RequestHelper(getContext());
            networkClient.requestString(1, "https://api.mobileservice.example/v2.0/service/data/personalize/updateQuestionDetails", buildUpdateBody(), buildStHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String res) {
                    Log.d("send submit question", "" + res);
                    ProgressDialogHelper.getInstance().dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        String status = jsonObject.getString("Status");
                        if (status.equals("true")) {
                            showSuccessDialog();
                        } else {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    } catch (JSONException e) {
                        Log.d(logTag, e.toString());
                        ProgressDialogHelper.getInstance().dismiss();
                    }

                }

                @Override
                public void onErrorResponse(String err) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Opens Touch ID with submitPending still true, so onTouchIdSuccess repeats
                    // this update with the refreshed token.
                    if (err.contains("401") || err.contains("AuthFailureError")) {
                        launchTouchIdAuth();
                    }
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception e) {
            Log.d(logTag, e.toString());
        }
    }

    /**
     * Returns false when the first answer is empty. In that case it also runs the second check so
     * that field is marked too, and the second check runs the third only if the second answer is
     * also empty.
     */
    private boolean validateFirstAnswer() {
        if (firstAnswer.getText().toString().isEmpty()) {
            showLayoutError(firstLayout);
            focusAnswerField(firstAnswer);
            validateSecondAnswer();
            return false;
        } else {
            clearLayoutError(firstLayout);

        }
        return true;
    }

    /**
     * Returns false when the second answer is empty, and in that case also runs the third check so
     * its error shows at the same time.
     */
    private boolean validateSecondAnswer() {
        if (secondAnswer.getText().toString().isEmpty()) {
            showLayoutError(secondLayout);
            focusAnswerField(secondAnswer);
            validateThirdAnswer();
            return false;
        } else {
            clearLayoutError(secondLayout);
        }
        return true;
    }

    /**
     * Last check in the chain. It only marks or clears the third field.
     */
    private boolean validateThirdAnswer() {
        if (thirdAnswer.getText().toString().isEmpty()) {
            showLayoutError(thirdLayout);
            focusAnswerField(thirdAnswer);
            return false;
        } else {
            clearLayoutError(thirdLayout);

        }
        return true;
    }

    /**
     * Enables the error line before setting the message so the text shows under the field.
     */
    private void showLayoutError(TextInputLayout errorLayout) {
        errorLayout.setErrorEnabled(true);
        errorLayout.setError(getString(R.string.error_msg_answer));
    }

    /**
     * Clears both the flag and the text, so no old message remains when the field is valid.
     */
    private void clearLayoutError(TextInputLayout errorLayout) {
        errorLayout.setErrorEnabled(false);
        errorLayout.setError("");
    }

    /**
     * A field that already has focus gives it up. Otherwise it is made focusable in touch mode
     * again so the next tap focuses it.
     */
    private void focusAnswerField(EditText answerField) {
        if (answerField.hasFocus()) {
            answerField.setFocusable(false);
        } else {
            answerField.setFocusableInTouchMode(true);
        }
    }

    /**
     * Reads the catalogue back from the local table and fills the first spinner with every entry's
     * display text. An empty table leaves the spinners without adapters.
     */
    private void loadQuestionsFromDb() {
        securityQuestions = questionStore.getSecurityQuestions(database);
        remainingOptions = new ArrayList<>();
        if (!securityQuestions.isEmpty()) {
            for (int i = 0; i < securityQuestions.size(); i++) {
                remainingOptions.add(securityQuestions.get(i).getAnswer());
            }

            populateFirstSpinner();
        }
    }

    /**
     * The first spinner always offers the whole catalogue because remainingOptions was just
     * rebuilt from every entry.
     */
    private void populateFirstSpinner() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter(getContext(), R.layout.security_spin_textview_black, remainingOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        firstSpinner.setAdapter(dataAdapter);

        // Preselects the question saved under sequence "1" and prefills its answer, but only
        // before the cascade has completed.
        if (!questionSelected) {
            firstSpinner.setSelection(findPreselectedIndex(firstAnswer, "1"));
        }
    }

    /**
     * Gets its options from the first spinner's listener, which has just removed the first choice.
     */
    private void populateSecondSpinner() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter(getContext(), R.layout.security_spin_textview_black, remainingOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondSpinner.setAdapter(dataAdapter);
        if (!questionSelected) {
            secondSpinner.setSelection(findPreselectedIndex(secondAnswer, "2"));
        }
    }

    /**
     * Gets its options from the second spinner's listener, which has removed the first two
     * choices.
     */
    private void populateThirdSpinner() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter(getContext(), R.layout.security_spin_textview_black, remainingOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        thirdSpinner.setAdapter(dataAdapter);
        if (!questionSelected) {
            thirdSpinner.setSelection(findPreselectedIndex(thirdAnswer, "3"));
        }
    }

    // Puts the saved answer for the sequence number into the field and returns the position
    // of its question among the options, or -1 when there is none
    private int findPreselectedIndex(EditText mAnswerView, String seqNo) {

        // Matches on sequence number, so each row looks up its own saved entry. If no entry has
        // that number the field is not touched and -1 is returned.
        for (int i = 0; i < questionList.size(); i++) {
            PolicyInfo policyInfo = questionList.get(i);
            if (policyInfo.getLink().equals(seqNo)) {
                int spinnerIndex = -1;
                for (int j = 0; j < remainingOptions.size(); j++) {
                    // The saved question text is compared case-insensitively with the spinner's
                    // options. It is not found if that question was already taken by an earlier
                    // row.
                    if (questionList.get(i).getFooter().equalsIgnoreCase(remainingOptions.get(j))) {
                        spinnerIndex = j;
                        break;
                    }
                }
                // The saved answer is filled in even when its question is not among the options,
                // in which case the index stays -1.
                mAnswerView.setText(questionList.get(i).getTitle());
                return spinnerIndex;
            }
        }
        return -1;
    }

    /**
     * Confirms a successful update. The dialog can't be dismissed by back or an outside tap, so
     * the user must press OK, which closes it and pops this fragment.
     */
    public void showSuccessDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        dialogBuilder.setMessage(getResources().getString(R.string.security_questions_updated_successfully));
        dialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                dialogInterface.cancel();
                getFragmentManager().popBackStack();
            }
        });
        dialogBuilder.setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        Button btnNegative = alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        // Colours the OK button after show, since the dialog's buttons are only available once it
        // is shown.
        btnNegative.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
    }

    /**
     * Shows the progress dialog, then opens the Touch ID dialog with this fragment as its
     * listener. The progress dialog is dismissed here only if the dialog already reports itself
     * visible. Otherwise it stays until a later dismiss call.
     */
    private void launchTouchIdAuth() {
        ProgressDialogHelper.getInstance().show(getContext());
        DialogFragment touchIdFragment = TouchIdLoginFragment.newInstance(this);
        touchIdFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        if (touchIdFragment.isVisible()) {
            ProgressDialogHelper.getInstance().dismiss();
        }

    }

    @Override
    public void onTouchIdSuccess() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                stToken = AesIvCipher.decryptString("AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                stToken = AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:",e.toString());
        }
        // A pending submit is resent directly. Otherwise loading starts again from the
        // saved-answers request, as it does on first entry.
        if(submitPending){
            submitQuestions();
        }else {
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                fetchQuestionDetails();
            } else {
                ProgressDialogHelper.getInstance().dismiss();
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(R.string.error_check_network);
            }
        }
    }

    @Override
    public void onTouchIdFailure() {
        if (ProgressDialogHelper.getInstance() != null)
            ProgressDialogHelper.getInstance().dismiss();

        getFragmentManager().popBackStack();
    }
}
