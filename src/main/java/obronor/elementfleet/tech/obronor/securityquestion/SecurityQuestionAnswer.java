/*
 * Holds one security question with its answer as a mutable pair of strings; both stay null until
 * their setters are called.
 */
package obronor.elementfleet.tech.obronor.securityquestion;

public class SecurityQuestionAnswer {
	private String question;
	private String answer;

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

}
