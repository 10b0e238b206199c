/*
 * Holds the type codes that tag expression tree nodes and turns a relevance expression string into
 * its evaluated, trimmed string result. evaluateRelevance parses the text with LogicService into a
 * tree, then has the evaluator resolve it against the question list. The list and the evaluator
 * are kept in step: the constructor and setQuestionsList each build a new evaluator over the list
 * they receive, so later evaluations see a list only when it is replaced through the setter.
 */
package org.fenvatro.android.logic;

import java.io.Serializable;
import java.util.ArrayList;

import org.fenvatro.android.Objects.QuestionExtra;

public class QuestionLogic implements Serializable {

	public static final int TYPE_STRING_LITERAL = 0;
	public static final int TYPE_LOGICAL_COMPARATOR = 1;
	public static final int TYPE_NO_PARAMS_FUNCTION = 2;
	public static final int TYPE_DECIMAL_LITERAL = 3;
	public static final int TYPE_XPATH_LITERAL = 4;
	public static final int TYPE_BINARY_MATH_OPERATOR = 5;
	public static final int TYPE_WORD_OPERATOR = 6;
	public static final int TYPE_UNI_PARAM_FUNCTION = 7;
	public static final int TYPE_BI_PARAM_FUNCTION = 8;
	public static final int TYPE_TRI_PARAMS_FUNCTION = 9;
	public static final int TYPE_PARENTHESIS = 10;
	public static final int TYPE_BOOLEAN_LITERAL = 11;
	public static final int TYPE_DATE_LITERAL = 12;

	private ArrayList<QuestionExtra> questionsList;

	private final LogicService logicService;

	private ExpressionEvaluationService expressionEvaluationService;

	public QuestionLogic(ArrayList<QuestionExtra> questionsList) {

		this.questionsList = questionsList;

		logicService = new LogicService();

		// The evaluator works on this list; setQuestionsList gives it the new one.
		expressionEvaluationService = new ExpressionEvaluationService(questionsList);
	}

	public ArrayList<QuestionExtra> getQuestionsList() {
		return questionsList;
	}

	public void setQuestionsList(ArrayList<QuestionExtra> questionsList) {
		this.questionsList = questionsList;
		expressionEvaluationService = new ExpressionEvaluationService(questionsList);
	}

	/**
	 * Returns "" when parsing or evaluation throws an IndexOutOfBoundsException. A null result
	 * from the evaluator, such as a path with no matching question, makes trim throw a
	 * NullPointerException that reaches the caller.
	 */
	public String evaluateRelevance(String expression){

		String finalExpression = "";

		try{

			ExpressionTreeNode expressionTree = logicService.generateExpressionTree(expression);

			String expressionFromTree = expressionEvaluationService.evaluateExpression(expressionTree);

			finalExpression = expressionFromTree.trim();

		}catch (IndexOutOfBoundsException e) {

			//trap this exception where lexical analysis fails, tokens aren't generated and hence a tree cannot be generated
            e.printStackTrace();

		}

		return finalExpression;
	}
}
