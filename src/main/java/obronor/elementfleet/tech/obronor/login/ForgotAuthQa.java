/*
 * Plain holder for one question entry: the question id and text can be read and written, while the
 * answer can only be set. The login preference name and value, login and status fields are
 * assigned by no method here, so toString prints them as null unless they are set some other way.
 */
package obronor.elementfleet.tech.obronor.login;

public class ForgotAuthQa {
    private String loginPreferenceName;
    private String loginPreferenceValue;
    private String questionId;

    private String answer;

    private String login;

    private String status;

    private String question;


    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }


    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /**
     * The printed labels "ForgotAuthQAPojo" and "questionID" differ from the class and field
     * names, so search logs for these labels.
     */
    @Override
    public String toString() {
        return "ForgotAuthQAPojo{" +
                "loginPreferenceName='" + loginPreferenceName + '\'' +
                ", loginPreferenceValue='" + loginPreferenceValue + '\'' +
                ", questionID='" + questionId + '\'' +
                ", answer='" + answer + '\'' +
                ", login='" + login + '\'' +
                ", status='" + status + '\'' +
                ", question='" + question + '\'' +
                '}';
    }
}
