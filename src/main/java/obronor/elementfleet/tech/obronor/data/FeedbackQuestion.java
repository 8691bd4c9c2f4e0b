package obronor.elementfleet.tech.obronor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One server feedback question with its answer options. A question sent without options keeps an
 * empty list, so the screen leaves its layout text in place.
 */
public class FeedbackQuestion {
    private String questionId;
    private String questionText;
    private List<FeedbackAnswer> answers = new ArrayList<>();

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public List<FeedbackAnswer> getAnswers() {
        return answers;
    }

    /**
     * Takes the list as given; passing null here makes getAnswers() return null instead of the
     * empty list it starts with.
     */
    public void setAnswers(List<FeedbackAnswer> answers) {
        this.answers = answers;
    }
}
