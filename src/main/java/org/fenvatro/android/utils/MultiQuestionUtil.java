/*
 * Checks whether a multi-choice answer, stored as option codes joined by "#!&#", contains the
 * given code as an exact match. A null or empty answer means nothing is selected.
 */
package org.fenvatro.android.utils;

import org.fenvatro.android.Objects.QuestionExtra;

public class MultiQuestionUtil {
	
	public static boolean isOptionSelected(QuestionExtra question,String optionCode) {
		if (question.getAnswer() != null && question.getAnswer().length() > 0) {
			String[] options = question.getAnswer().split("#!&#");
			for (int i = 0; i < options.length; i++) {
				if (options[i].equals(optionCode))
					return true;
			}
		} 
		return false;
	}
	
}
