package obronor.elementfleet.tech.obronor.data;

/**
 * One answer the user gives: the question it belongs to, the chosen option's id ("0" for free
 * text) and the answer text. Sent as queId, ansId and ansTxt.
 */
public class FeedbackResponse {
    /**
     * All three fields start null and nothing here checks them; a response is only complete once
     * each is set.
     */
    private String questionId;
    private String answerId;
    private String answerText;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }
}
