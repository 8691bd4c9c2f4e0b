/*
 * Plain holder for one answer option, an id and its text, as parsed from the server question list
 * and shown on a radio button.
 */
package obronor.elementfleet.tech.obronor.data;

public class FeedbackAnswer {
    String answerId;
    String answerText;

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
