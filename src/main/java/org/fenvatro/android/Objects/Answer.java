package org.fenvatro.android.Objects;

/**
 * One stored answer: the record it belongs to, the answer text and the question it answers.
 */
public class Answer {
	/**
	 * The id of the record this answer belongs to. Several answers of one record share it.
	 */
	private int attemptID;
	private String text;
	/**
	 * Says which question this text answers.
	 */
	private String questionName;

	public int getAttemptID() {
		return attemptID;
	}
	public void setAttemptID(int attemptID) {
		this.attemptID = attemptID;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getQuestionName() {
		return questionName;
	}
	public void setQuestionName(String questionName) {
		this.questionName = questionName;
	}
}
