package org.fenvatro.android.utils;

import java.util.ArrayList;

import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.controls.InfixPostfixEvaluator;
import org.fenvatro.android.controls.RelevantConvertTool;

public class SkipLogicUtil {

	/**
	 * Skip logic: keeps the questions whose relevance evaluates to true or
	 * that have no relevance defined.
	 * 
	 */
	public static ArrayList<QuestionExtra> filterList(
			ArrayList<QuestionExtra> fullList) {

		ArrayList<QuestionExtra> lst = new ArrayList<QuestionExtra>(
				fullList.size());

		// The converter is given the output list as it grows, not fullList.
		RelevantConvertTool relevant = new RelevantConvertTool(lst);
		InfixPostfixEvaluator infix = new InfixPostfixEvaluator();
		relevant.setLst(lst);

		// The order of fullList is kept in the result.
		for (int i = 0; i < fullList.size(); i++) {
			QuestionExtra iterable_element = fullList.get(i);

			if (iterable_element.getRelevent() != null&&iterable_element.getRelevent().length() > 0) {
				String resultOK = infix.evalInfix(
						relevant.questionToInfix(iterable_element.getRelevent()))
								.toString();
				
				// Only the exact string "true" keeps a question, so any other result hides it.
				if ("true".equals(resultOK)) // question relevant
				{
					lst.add(iterable_element);
				}
			} else {
				// relevance not define, show this
				lst.add(iterable_element);
			}
		}

		return lst;

	}

}
