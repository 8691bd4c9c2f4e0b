/*
 * Shows a five-question feedback form whose questions come from a server and posts the user's
 * answers back. onCreate reads the login, token, person id and dialect code from shared
 * preferences, and buildHeaders and the two request bodies send them. Once the view exists,
 * loadQuestions fetches the questions, parseQuestions turns the JSON into FeedbackQuestion
 * objects, and populateQuestions writes their ids into view tags, which the radio listeners and
 * buildSubmitBody later read back. The first three questions are radio groups, each keeping its
 * current choice in its own list, and the last two are free text read only at submit time. The
 * host activity must implement NotificationListener and be a BaseActivity.
 */
package obronor.elementfleet.tech.obronor.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class FeedbackFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreate and sent in every request header; these stay null if reading preferences
     * throws.
     */
    private String authToken;
    private String userLogin;
    private String dialectCode;
    private String personId;
    private RequestHelper apiRequest;
    /**
     * Rebuilt as an empty list by each loadQuestions call, then filled by parseQuestions in server
     * order; populateQuestions reads positions 0 to 4.
     */
    ArrayList<FeedbackQuestion> questions;
    /**
     * Created once in onCreate. buildSubmitBody clears it and refills it on each submit.
     */
    ArrayList<FeedbackResponse> answers;
    /**
     * Each of these three lists holds at most one entry, the current choice of its radio group,
     * because its listener clears the list before adding.
     */
    ArrayList<FeedbackResponse> firstSelections;
    ArrayList<FeedbackResponse> secondSelections;
    ArrayList<FeedbackResponse> thirdSelections;
    private RadioGroup firstGroup, secondGroup, thirdGroup;
    /**
     * selectedButton is shared by all three group listeners and holds whichever button was checked
     * last in any group.
     */
    private RadioButton firstAnswer1, firstAnswer2, firstAnswer3, firstAnswer4, firstAnswer5, secondAnswer1, secondAnswer2, secondAnswer3, secondAnswer4, secondAnswer5, thirdAnswer1, thirdAnswer2, thirdAnswer3, thirdAnswer4, thirdAnswer5, selectedButton;
    private TextView firstQuestion, secondQuestion, thirdQuestion, fourthQuestion, fifthQuestion;
    TextView cancelButton;
    private EditText fourthAnswerInput, fifthAnswerInput;
    /**
     * Text of the last chosen answer in each radio group, copied into that group's
     * FeedbackResponse.
     */
    String firstAnswerText, secondAnswerText, thirdAnswerText;
    /**
     * Scratch object, replaced with a new instance before each use, so entries already added to a
     * list are not changed afterwards.
     */
    FeedbackResponse currentSelection;
    private NotificationListener listener;
    String validationMessage;
    /**
     * Decides the flag passed to the listener when the view is destroyed; false unless the
     * one-argument constructor set it.
     */
    boolean fromContactUs;

    public FeedbackFragment() {

    }

    /**
     * The flag is kept only in the field, not in the arguments bundle, so an instance the system
     * rebuilds through the empty constructor has it false.
     */
    @SuppressLint("ValidFragment")
    public FeedbackFragment(boolean fromContactUs) {
        this.fromContactUs = fromContactUs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both branches read the same three preference entries; the stored key is itself in cipher
        // form, so the key is encrypted before lookup and the value decrypted after.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try{
            // Picks the cipher helper by platform level: AesIvCipher on O_MR1 and later,
            // AesKeyCipher before it. Both must match what wrote the preferences.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                authToken = AesIvCipher.decryptString("",sharedPreferences.getString(AesIvCipher.encryptString("","ltToken"), "ltToken"));
                userLogin = AesIvCipher.decryptString("",sharedPreferences.getString(AesIvCipher.encryptString("","login"), "login"));
                // The dialect code is stored unencrypted and falls back to an empty string, which
                // buildQuestionBody then cannot parse.
                dialectCode = sharedPreferences.getString("phhDialectCd", "");
                personId = AesIvCipher.decryptString("",sharedPreferences.getString(AesIvCipher.encryptString("","psnID"), "psnID"));
                answers = new ArrayList<>();
            }
            else {
                authToken = AesKeyCipher.decryptString("AES",sharedPreferences.getString(AesKeyCipher.encryptString("AES","ltToken"), "ltToken"));
                userLogin = AesKeyCipher.decryptString("AES",sharedPreferences.getString(AesKeyCipher.encryptString("AES","login"), "login"));
                dialectCode = sharedPreferences.getString("phhDialectCd", "");
                personId = AesKeyCipher.decryptString("AES",sharedPreferences.getString(AesKeyCipher.encryptString("AES","psnID"), "psnID"));
                answers = new ArrayList<>();
            }
            // If any decryption throws, the catch below only logs, and these lists and answers
            // stay null.
            firstSelections = new ArrayList<>();
            secondSelections = new ArrayList<>();
            thirdSelections = new ArrayList<>();
        }catch(Exception ex){
            Log.d("DecryptionEx:",ex.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_feed_back, container, false);
        // Both buttons route to this fragment's onClick, which tells them apart by view id.
        Button submitButton = (Button) v.findViewById(R.id.fragment_feedback_btn_submit);
        cancelButton = (TextView)v.findViewById(R.id.fragment_cancle_btn);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        firstQuestion = (TextView)v.findViewById(R.id.ques_first);
        secondQuestion = (TextView)v.findViewById(R.id.ques_second);
        thirdQuestion = (TextView)v.findViewById(R.id.ques_third);
        fourthQuestion = (TextView)v.findViewById(R.id.ques_fourth);
        fifthQuestion = (TextView)v.findViewById(R.id.ques_fifth);
        firstGroup = (RadioGroup) v.findViewById(R.id.radiogroup_first);
        secondGroup = (RadioGroup) v.findViewById(R.id.radiogroup_second);
        thirdGroup = (RadioGroup) v.findViewById(R.id.radiogroup_third);
        firstAnswer1 = (RadioButton)v.findViewById(R.id.ques_first_ans1);
        firstAnswer2 = (RadioButton)v.findViewById(R.id.ques_first_ans2);
        firstAnswer3 = (RadioButton)v.findViewById(R.id.ques_first_ans3);
        firstAnswer4 = (RadioButton)v.findViewById(R.id.ques_first_ans4);
        firstAnswer5 = (RadioButton)v.findViewById(R.id.ques_first_ans5);
        secondAnswer1 = (RadioButton)v.findViewById(R.id.ques_second_ans1);
        secondAnswer2 = (RadioButton)v.findViewById(R.id.ques_second_ans2);
        secondAnswer3 = (RadioButton)v.findViewById(R.id.ques_second_ans3);
        secondAnswer4 = (RadioButton)v.findViewById(R.id.ques_second_ans4);
        secondAnswer5 = (RadioButton)v.findViewById(R.id.ques_second_ans5);
        thirdAnswer1 = (RadioButton)v.findViewById(R.id.ques_third_ans1);
        thirdAnswer2 = (RadioButton)v.findViewById(R.id.ques_third_ans2);
        thirdAnswer3 = (RadioButton)v.findViewById(R.id.ques_third_ans3);
        thirdAnswer4 = (RadioButton)v.findViewById(R.id.ques_third_ans4);
        thirdAnswer5 = (RadioButton)v.findViewById(R.id.ques_third_ans5);
        fourthAnswerInput = (EditText)v.findViewById(R.id.ans_fourth);
        fifthAnswerInput = (EditText)v.findViewById(R.id.ans_fifth);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives the listeners and buildSubmitBody an object before any choice is made.
        currentSelection = new FeedbackResponse();
        // Without network the form stays on its layout text and no tags are set, so radio choices
        // are not recorded.
        if(NetworkUtils.isNetworkAvailable(getContext()))
        loadQuestions();
        else
            showMessage(getResources().getString(R.string.server_issue));
        // Each group listener rebuilds its one-entry list. It reads question and answer ids from
        // view tags, which only populateQuestions sets, so a choice made without them (the
        // questions never loaded) is not recorded.
        firstGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A question tag exists only after populateQuestions ran for this question.
                if (firstQuestion.getTag() == null)
                    return;
                // Clearing first keeps one entry per group: switching from answer 2 to answer 4
                // leaves only answer 4 in the list.
                firstSelections.clear();
                currentSelection = new FeedbackResponse();
                if (checkedId == R.id.ques_first_ans1 || checkedId == R.id.ques_first_ans2 || checkedId == R.id.ques_first_ans3 || checkedId == R.id.ques_first_ans4 || checkedId == R.id.ques_first_ans5) {
                    // The button's tag holds the answer id that populateQuestions copied from the
                    // server.
                    selectedButton = (RadioButton) group.findViewById(checkedId);
                    firstAnswerText = selectedButton.getText().toString();
                    String tag = selectedButton.getTag().toString();
                }
                // Question id comes from the question TextView tag, answer id from the checked
                // button's tag.
                currentSelection.setQuestionId(firstQuestion.getTag().toString());
                currentSelection.setAnswerId(selectedButton.getTag().toString());
                currentSelection.setAnswerText(firstAnswerText);
                firstSelections.add(currentSelection);
            }

        });
        secondGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (secondQuestion.getTag() == null)
                    return;
                secondSelections.clear();
                currentSelection = new FeedbackResponse();
                if (checkedId == R.id.ques_second_ans1 || checkedId == R.id.ques_second_ans2 || checkedId == R.id.ques_second_ans3 || checkedId == R.id.ques_second_ans4 || checkedId == R.id.ques_second_ans5) {
                    selectedButton = (RadioButton) group.findViewById(checkedId);
                    String tag = selectedButton.getTag().toString();
                    secondAnswerText = selectedButton.getText().toString();
                }
                currentSelection.setQuestionId(secondQuestion.getTag().toString());
                currentSelection.setAnswerId(selectedButton.getTag().toString());
                currentSelection.setAnswerText(secondAnswerText);
                secondSelections.add(currentSelection);
            }

        });
        thirdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (thirdQuestion.getTag() == null)
                    return;
                thirdSelections.clear();
                currentSelection = new FeedbackResponse();
                if (checkedId == R.id.ques_third_ans1 || checkedId == R.id.ques_third_ans2 || checkedId == R.id.ques_third_ans3 || checkedId == R.id.ques_third_ans4 || checkedId == R.id.ques_third_ans5) {
                    selectedButton = (RadioButton) group.findViewById(checkedId);
                    thirdAnswerText = selectedButton.getText().toString();
                }
                currentSelection.setQuestionId(thirdQuestion.getTag().toString());
                currentSelection.setAnswerId(selectedButton.getTag().toString());
                currentSelection.setAnswerText(thirdAnswerText);
                thirdSelections.add(currentSelection);
            }

        });

        // A "fromNotification" argument equal to "true", in any case, greys the cancel button. An
        // arguments bundle without this key makes getString return null here.
        if(getArguments() != null  && getArguments().getString("fromNotification").equalsIgnoreCase("true"))
            cancelButton.setTextColor(getResources().getColor(R.color.text_color_grey,getActivity().getTheme()));

    }

    /**
     * Puts the server questions into the fixed layout. With no questions the layout text stays and
     * no tags are set. Otherwise each radio question needs at least five answers, and the list
     * needs at least five questions, or get() throws.
     */
    private void populateQuestions(){
        if(questions != null && !questions.isEmpty()) {
            if(!questions.get(0).getAnswers().isEmpty()) { //First Question with answers
                firstQuestion.setText(questions.get(0).getQuestionText());
                firstQuestion.setTag(questions.get(0).getQuestionId()); //set tag as questionId
                // Answers are laid out in reverse: button 1 shows answer index 4 and button 5
                // shows index 0. For answers [a0, a1, a2, a3, a4], the group reads a4, a3, a2, a1,
                // a0 from top to bottom.
                firstAnswer1.setText(questions.get(0).getAnswers().get(4).getAnswerText());
                firstAnswer2.setText(questions.get(0).getAnswers().get(3).getAnswerText());
                firstAnswer3.setText(questions.get(0).getAnswers().get(2).getAnswerText());
                firstAnswer4.setText(questions.get(0).getAnswers().get(1).getAnswerText());
                firstAnswer5.setText(questions.get(0).getAnswers().get(0).getAnswerText());

                firstAnswer1.setTag(questions.get(0).getAnswers().get(4).getAnswerId()); //set tag as answerId
                firstAnswer2.setTag(questions.get(0).getAnswers().get(3).getAnswerId()); //set tag as answerId
                firstAnswer3.setTag(questions.get(0).getAnswers().get(2).getAnswerId()); //set tag as answerId
                firstAnswer4.setTag(questions.get(0).getAnswers().get(1).getAnswerId()); //set tag as answerId
                firstAnswer5.setTag(questions.get(0).getAnswers().get(0).getAnswerId()); //set tag as answerId

            }
            if(!questions.get(1).getAnswers().isEmpty()) { //Second Question with answers
                secondQuestion.setText(questions.get(1).getQuestionText());
                secondQuestion.setTag(questions.get(1).getQuestionId()); //set tag as questionId
                secondAnswer1.setText(questions.get(1).getAnswers().get(4).getAnswerText());
                secondAnswer2.setText(questions.get(1).getAnswers().get(3).getAnswerText());
                secondAnswer3.setText(questions.get(1).getAnswers().get(2).getAnswerText());
                secondAnswer4.setText(questions.get(1).getAnswers().get(1).getAnswerText());
                secondAnswer5.setText(questions.get(1).getAnswers().get(0).getAnswerText());

                secondAnswer1.setTag(questions.get(1).getAnswers().get(4).getAnswerId()); //set tag as answerId
                secondAnswer2.setTag(questions.get(1).getAnswers().get(3).getAnswerId()); //set tag as answerId
                secondAnswer3.setTag(questions.get(1).getAnswers().get(2).getAnswerId()); //set tag as answerId
                secondAnswer4.setTag(questions.get(1).getAnswers().get(1).getAnswerId()); //set tag as answerId
                secondAnswer5.setTag(questions.get(1).getAnswers().get(0).getAnswerId()); //set tag as answerId

            }
            if(!questions.get(2).getAnswers().isEmpty()) { //Third Question with answers
                thirdQuestion.setText(questions.get(2).getQuestionText());
                thirdQuestion.setTag(questions.get(2).getQuestionId()); //set tag as questionId
                thirdAnswer1.setText(questions.get(2).getAnswers().get(4).getAnswerText());
                thirdAnswer2.setText(questions.get(2).getAnswers().get(3).getAnswerText());
                thirdAnswer3.setText(questions.get(2).getAnswers().get(2).getAnswerText());
                thirdAnswer4.setText(questions.get(2).getAnswers().get(1).getAnswerText());
                thirdAnswer5.setText(questions.get(2).getAnswers().get(0).getAnswerText());

                thirdAnswer1.setTag(questions.get(2).getAnswers().get(4).getAnswerId()); //set tag as answerId
                thirdAnswer2.setTag(questions.get(2).getAnswers().get(3).getAnswerId()); //set tag as answerId
                thirdAnswer3.setTag(questions.get(2).getAnswers().get(2).getAnswerId()); //set tag as answerId
                thirdAnswer4.setTag(questions.get(2).getAnswers().get(1).getAnswerId()); //set tag as answerId
                thirdAnswer5.setTag(questions.get(2).getAnswers().get(0).getAnswerId()); //set tag as answerId

            }
            // Questions four and five are free text, so only their text and id are used, not their
            // answers.
            fourthQuestion.setText(questions.get(3).getQuestionText());
            fourthQuestion.setTag(questions.get(3).getQuestionId()); //set tag as questionId
            fifthQuestion.setText(questions.get(4).getQuestionText());
            fifthQuestion.setTag(questions.get(4).getQuestionId()); //set tag as questionId
        }
    }

    private void loadQuestions() {
        try {
            // Every outcome below, including the catch, dismisses this progress dialog.
            ProgressDialogHelper.getInstance().show(getContext());
            // Tagged "help" so onDestroy cancels it if the fragment is destroyed while waiting.
            apiRequest = new RequestHelper("help");
            // Starts from an empty list so a reload does not append to old questions.
            questions = new ArrayList<>();
            // Question body carries only the dialect code, and headers carry the stored login and
            // token.
            apiRequest.requestString(1, "https://api.mobileservice.example/v2.0/service/data/personalize/getFeeedbackQue", buildQuestionBody(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    // Dismissed before parsing, so a parse failure shows its own dialog without
                    // the spinner.
                    ProgressDialogHelper.getInstance().dismiss();
                    parseQuestions(response);
                }

                @Override
                public void onErrorResponse(String message) {
                    DialogHelper.showSimpleDialog(getContext(), getString(R.string.app_name), getString(R.string.something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    DialogHelper.showSimpleDialog(getContext(), getString(R.string.app_name), getString(R.string.something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        }
        catch (Exception e){
            // Errors thrown while building the request show no message; only the spinner is
            // closed.
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    private void parseQuestions(String response) {
        try{
            // A reply that is not a JSON object throws here and is reported by the catch at the
            // end.
            JSONObject main = new JSONObject(response);

            JSONArray pList = null;
            // getJSONArray throws a JSONException for a missing or null "response", which the
            // handler below reports as questions that could not be loaded.
            if(main.getJSONArray("response").toString() != "null") {
                pList = main.optJSONArray("response");
            }
            if(pList != null){
                // Questions are added in array order, which fixes their place on the form.
                for(int index=0; index < pList.length(); index++) {
                    JSONObject jObj = pList.getJSONObject(index);
                    FeedbackQuestion question = new FeedbackQuestion();
                    // optString gives an empty string for a missing field, so a question without
                    // an id gets an empty tag.
                    question.setQuestionId(jObj.optString("questionId"));
                    question.setQuestionText(jObj.optString("questionText"));
                    ArrayList<FeedbackAnswer> answers = new ArrayList<>();

                    JSONArray alist = null;
                    // A question with no answer list skips setAnswers entirely.
                    alist = jObj.optJSONArray("feedbackAnswersList");
                    if(alist != null){
                        for(int aIndex=0;aIndex < alist.length(); aIndex++){
                            FeedbackAnswer answer = new FeedbackAnswer();
                            // jObj is reused for the answer objects; this is safe because the
                            // question's own fields were already read above.
                            jObj = alist.getJSONObject(aIndex);
                            answer.setAnswerId(jObj.optString("answerId"));
                            answer.setAnswerText(jObj.optString("answerText"));
                            answers.add(answer);
                        }
                        question.setAnswers(answers);
                    }
                    // Questions with no answers are still added, so positions 3 and 4 stay the
                    // free-text questions.
                    questions.add(question);
                }
            }
            // Runs even when "response" was empty, and populateQuestions then leaves the layout
            // text.
            populateQuestions();
        }catch (JSONException ex){
            DialogHelper.showSimpleDialog(getContext(), getString(R.string.app_name), getString(R.string.error_loading_feedback), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
    }

    private HashMap<String, String> buildHeaders(){
        // HashMap accepts null values, so a failed preference read sends null user and token
        // headers instead of throwing here.
        HashMap<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/json");
        headerParams.put("X-USER", userLogin);
        headerParams.put("X-AUTH-LT", authToken);
        headerParams.put("X-DEVICETYPE", "ANDROID");
        return  headerParams;
    }

    private JSONObject buildQuestionBody(){
        JSONObject data = new JSONObject();
        try{
            // An empty or non-numeric dialect code throws NumberFormatException, which is logged,
            // and the body is sent as an empty object. For "12" the body is {"dialectCode":12}, a
            // number and not a string.
            data.put("dialectCode", Integer.parseInt(dialectCode));
        }catch(Exception ex){
            Log.d("Exception", ex.toString());
        }
        return data;
    }

    /**
     * Posts every collected answer. This request is built from the context, not the "help" tag, so
     * onDestroy does not cancel it. A reply that arrives after the screen is gone shows nothing.
     */
    private void submitFeedback(){
        try {
            ProgressDialogHelper.getInstance().show(getContext()); //Show the custom ProgressDialogHelper
            apiRequest = new RequestHelper(getContext());
            apiRequest.requestString(1, "https://api.mobileservice.example/v2.0/service/app/personalize/storeFeeedback", buildSubmitBody(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // The reply can arrive after the fragment is detached; with no context, no
                    // dialog is built.
                    if (getContext() == null) {
                        return;
                    }
                    showSubmitted(getResources().getString(R.string.feedback_submitted));
                }

                @Override
                public void onErrorResponse(String message) {
                    if (getContext() == null) {
                        ProgressDialogHelper.getInstance().dismiss();
                        return;
                    }
                    DialogHelper.showSimpleDialog(getContext(), getString(R.string.app_name), getString(R.string.something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    // Unlike onErrorResponse, this dismisses the spinner before the context check,
                    // so both paths close it.
                    ProgressDialogHelper.getInstance().dismiss();
                    if (getContext() == null) {
                        return;
                    }
                    DialogHelper.showSimpleDialog(getContext(), getString(R.string.app_name), getString(R.string.something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                }
            });
        }
        catch (Exception e){
            DialogHelper.showSimpleDialog(getContext(), getString(R.string.app_name), getString(R.string.something_went_wrong), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    private JSONObject buildSubmitBody(){
        JSONObject data = new JSONObject();
        try{
            // Device time in the default locale, 24-hour clock, without a time zone.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // Each submit sends only the form as it is now, not answers from earlier attempts.
            answers.clear();
            // Question five and four tags are read here; if populateQuestions never set them,
            // toString throws, the catch logs it, and the body goes out with none of its fields.
            currentSelection = new FeedbackResponse();
            currentSelection.setQuestionId(fourthQuestion.getTag().toString());
            currentSelection.setAnswerId("0");
            // Text exactly "null", in any case, is sent as an empty answer; any other text,
            // including empty, is sent as typed.
            if(fourthAnswerInput.getText().toString().equalsIgnoreCase("null")) {
                currentSelection.setAnswerText("");
            }
            else{
                currentSelection.setAnswerText(fourthAnswerInput.getText().toString());
            }
            answers.add(currentSelection);

            currentSelection = new FeedbackResponse();
            currentSelection.setQuestionId(fifthQuestion.getTag().toString());
            // Free-text answers have no answer id, so "0" is sent in its place.
            currentSelection.setAnswerId("0");
            if(fifthAnswerInput.getText().toString().equalsIgnoreCase("null")) {
                currentSelection.setAnswerText("");
            }
            else{
                currentSelection.setAnswerText(fifthAnswerInput.getText().toString());
            }
            answers.add(currentSelection);

            // Order in the list is always question four, question five, then up to one choice each
            // from groups one to three. With only group one and question four answered, three
            // entries go out: {q4,"0",text}, {q5,"0",""}, {q1,id,text}.
            answers.addAll(firstSelections);
            answers.addAll(secondSelections);
            answers.addAll(thirdSelections);
            JSONArray ansList = new JSONArray();
            // Never empty at this point, since the two free-text entries were just added.
            if(!answers.isEmpty()){
                for(int index = 0; index < answers.size(); index++){
                    JSONObject list = new JSONObject();
                    list.put("queId", answers.get(index).getQuestionId());
                    list.put("ansId", answers.get(index).getAnswerId());
                    list.put("ansTxt", answers.get(index).getAnswerText());
                    ansList.put(list);
                }
            }
            // Person id and login come from onCreate; they go into the body as well as the
            // headers.
            data.put("personId", personId);
            data.put("date", date);
            data.put("feedbackQueAnsIdList", ansList);
            data.put("auditInsertPgm", "Android App");
            data.put("login", userLogin);
        }
        catch(Exception ex){
            Log.d("Exception", ex.toString());
        }
        return data;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only if the host implements NotificationListener; onResume and
        // onDestroyView call it without checking.
        if (context instanceof NotificationListener){
            listener = (NotificationListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the host shows this screen's title again after returning from
        // another screen.
        listener.updateState(getString(R.string.feedback), false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both branches pass the Contact Us title; only the boolean differs, and it equals
        // fromContactUs.
        if (fromContactUs) {
            listener.updateState(getString(R.string.contact_us), true);
        } else {
            listener.updateState(getString(R.string.contact_us), false);
        }
    }

    private boolean hasAnswer(){
        // One answered question is enough to submit. getCheckedRadioButtonId returns -1 when
        // nothing in the group is checked.
        if(firstGroup.getCheckedRadioButtonId() != -1)
            return true;
        else if(secondGroup.getCheckedRadioButtonId() != -1)
            return true;
        else if(thirdGroup.getCheckedRadioButtonId() != -1)
            return true;
        else if(!fourthAnswerInput.getText().toString().isEmpty())
            return true;
        else if(!fifthAnswerInput.getText().toString().isEmpty())
            return true;
        else
            return false;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.fragment_feedback_btn_submit:
                // Validation runs before the network check, so an empty form gets the validation
                // message even when offline.
                if (hasAnswer()) {
                    if(NetworkUtils.isNetworkAvailable(getContext()))
                    submitFeedback();
                    else
                        showMessage(getResources().getString(R.string.server_issue));
                } else {
                    validationMessage = getString(R.string.feedback_validation_msg);
                    showMessage(validationMessage);
                }

                break;
            // Cancel leaves the form through the host's bottom navigation, which needs the
            // activity to be a BaseActivity.
            case R.id.fragment_cancle_btn:
                ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
                break;
        }
    }

    public void showSubmitted(String message) {
        // The dialog's OK button sends the user to home.
        DialogHelper.showOneButtonDialog(getContext(), getResources().getString(R.string.app_name), getString(R.string.feedback_submitted), "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
            }
        });
    }
    public void showMessage(String message) {
        DialogHelper.showOneButtonDialog(getContext(), getResources().getString(R.string.app_name), message, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only requests tagged "help", which covers the question load; the submit request
        // is built from the context instead.
        XFDApplication.getInstance().cancelPendingRequests("help");
    }
}
