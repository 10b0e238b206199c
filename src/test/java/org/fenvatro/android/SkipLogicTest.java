/*
 * Checks relevance rules on hand-written expressions. QuestionLogic evaluates them directly
 * against its question list. On the other path, RelevantConvertTool turns a question expression
 * into infix text, which InfixPostfixEvaluator computes. IfExpressionHelper's if() is checked as
 * well. The questions come from answered, which wraps one QuestionExtra in a list.
 */
package org.fenvatro.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.controls.IfExpressionHelper;
import org.fenvatro.android.controls.InfixPostfixEvaluator;
import org.fenvatro.android.controls.RelevantConvertTool;
import org.fenvatro.android.logic.QuestionLogic;

/** The rules that decide relevance: the pager's expression tree and the list's infix evaluation. */
@RunWith(RobolectricTestRunner.class)
public class SkipLogicTest {

    /**
     * The evaluators find the question by its nodeset path and read its answer and its values
     * string.
     */
    static ArrayList<QuestionExtra> answered(String nodeset, String answer, String values) {
        QuestionExtra q = new QuestionExtra();
        q.setNodeset(nodeset);
        q.setAnswer(answer);
        q.setValue(values);
        ArrayList<QuestionExtra> list = new ArrayList<>();
        list.add(q);
        return list;
    }

    @Test
    public void pagerExpressionsGroupFromTheLeftAndFollowTheirQuestions() {
        QuestionLogic logic = new QuestionLogic(new ArrayList<>());
        // Grouped from the left, (5 - 3) + 2 = 4 is true; grouped from the right, 5 - (3 + 2) = 0
        // would make it false.
        assertEquals("true", logic.evaluateRelevance("5 - 3 + 2 = 4"));
        // (7 * 3) % 4 = 21 % 4 = 1, whereas 7 * (3 % 4) = 21.
        assertEquals("true", logic.evaluateRelevance("7 * 3 % 4 = 1"));
        // a path that names no question
        assertEquals("false", logic.evaluateRelevance("not(/data/gone)"));
        assertEquals("false", logic.evaluateRelevance("selected(/data/gone,'a')"));
        // setQuestionsList replaces the empty list, so the path now resolves to the answer
        // "murky".
        logic.setQuestionsList(answered("/data/look", "murky", ""));
        assertEquals("true", logic.evaluateRelevance("/data/look = 'murky'"));
    }

    @Test
    public void listExpressionsReadNegativesBlanksAndWholeChoices() {
        InfixPostfixEvaluator infix = new InfixPostfixEvaluator();
        // "-3" must be read as a negative number, not as a binary minus.
        assertEquals("true", infix.evalInfix("5 > -3").toString());
        RelevantConvertTool relevant = new RelevantConvertTool(answered("/data/note", "", ""));
        assertEquals("true", infix.evalInfix(relevant.questionToInfix("isblank(/data/note,'')")).toString());
        relevant = new RelevantConvertTool(answered("/data/codes", "10#!&#", "1#!&#10#!&#"));
        // The answer holds only choice 10. "1" occurs inside "10" as text, but selected compares
        // whole choices, so the result is false.
        assertEquals("false", relevant.questionToInfix("selected(/data/codes,'1')"));
        // The '$' inside the chosen quoted branch comes back unchanged.
        assertEquals("a$b", new IfExpressionHelper().computeExpression("if(1 = 1,'a$b','c')"));
    }
}
