/*
 * Evaluates a parsed relevance expression tree to a string by walking it recursively, giving
 * values such as "true", "false", a number as text or a question's stored answer. Leaves are
 * resolved against the question list given at construction: a path starting with "/data/" is
 * looked up by nodeset, and other text has its single quotes removed. Operator nodes evaluate both
 * children first and then compare or calculate. Function nodes take their name from the text
 * before the first "(" and apply it to their evaluated arguments. Every value passes between
 * methods as a string, so booleans are the literals "true" and "false".
 */
package org.fenvatro.android.logic;

import java.util.ArrayList;

import org.fenvatro.android.Objects.QuestionExtra;

public class ExpressionEvaluationService {
    /**
     * Questions searched by nodeset to resolve "/data/" paths; when null, no path resolves and
     * such leaves evaluate to null.
     */
    private ArrayList<QuestionExtra> questionsList;

    public static final String BOOLEAN_TRUE = "true";
    public static final String BOOLEAN_FALSE = "false";

    public ExpressionEvaluationService(ArrayList<QuestionExtra> questionsList) {
        this.questionsList = questionsList;
    }

    /**
     * Returns null for a type with no case below, such as TYPE_DATE_LITERAL, and for a path with
     * no matching question. Operator and function nodes expect the parser to have given them
     * enough operands.
     */
    public String evaluateExpression(ExpressionTreeNode theRoot){

        String answer = null;

        switch(theRoot.type) {
            case QuestionLogic.TYPE_STRING_LITERAL:
            case QuestionLogic.TYPE_DECIMAL_LITERAL:
            case QuestionLogic.TYPE_NO_PARAMS_FUNCTION:
            case QuestionLogic.TYPE_XPATH_LITERAL:
            case QuestionLogic.TYPE_BOOLEAN_LITERAL:
                // Every literal kind and functions without parameters share this step, so non-path
                // text such as 'yes' or now() comes back as written, with single quotes removed.
                answer = resolveXPathLiteral(theRoot.getMatchString().trim());
                break;
            case QuestionLogic.TYPE_LOGICAL_COMPARATOR:
            case QuestionLogic.TYPE_WORD_OPERATOR:
            case QuestionLogic.TYPE_BINARY_MATH_OPERATOR:
                // Both sides are evaluated before the operator. A null side (a path with no
                // answer) makes trim throw, and so does a missing operand; the catch then returns
                // the operator's own text, e.g. "=", with quotes removed.
                try {

                    String operand1 = evaluateExpression(theRoot.getOperands().get(0)).trim();
                    String operand2 = evaluateExpression(theRoot.getOperands().get(1)).trim();
                    String matchString = theRoot.getMatchString().trim();

                    answer = evaluateComparators(matchString, operand1, operand2);

                } catch(Exception e) {
                    // fall back to treating the node text as a literal
                    answer = resolveXPathLiteral(theRoot.getMatchString().trim());
                }

                break;
            case QuestionLogic.TYPE_UNI_PARAM_FUNCTION:
                // Unlike comparator operands, this result is not trimmed, so isblank sees the
                // value exactly as resolved.
                String operand = evaluateExpression(theRoot.getOperands().get(0));
                // A match string without "(" gives indexOf -1, and substring throws a
                // StringIndexOutOfBoundsException that is not caught in this method.
                String functionUnParam = theRoot.getMatchString().substring(0, theRoot.getMatchString().indexOf("("));
                answer = evaluateUniParamFunction(functionUnParam, operand);
                break;
            case QuestionLogic.TYPE_BI_PARAM_FUNCTION:
                String operand1Bi = evaluateExpression(theRoot.getOperands().get(0));
                String operand2Bi = evaluateExpression(theRoot.getOperands().get(1));
                String functionBiParam = theRoot.getMatchString().substring(0, theRoot.getMatchString().indexOf("("));
                answer = evaluateBiParamFunction(functionBiParam, operand1Bi, operand2Bi);
                break;
            case QuestionLogic.TYPE_TRI_PARAMS_FUNCTION:
                String operand1Tri = evaluateExpression(theRoot.getOperands().get(0));
                String operand2Tri = evaluateExpression(theRoot.getOperands().get(1));
                String operand3Tri = evaluateExpression(theRoot.getOperands().get(2));
                String functionTriParam = theRoot.getMatchString().substring(0, theRoot.getMatchString().indexOf("("));
                evaluateTriParamsFunction(functionTriParam, operand1Tri, operand2Tri, operand3Tri);
                // evaluateTriParamsFunction returns nothing, so the node's value is the call
                // rebuilt from its evaluated arguments with a space on each side, e.g. "
                // if(true,1,2) ".
                answer = " " + functionTriParam + "(" + operand1Tri+","+operand2Tri+","+operand3Tri + ") ";
                break;
            case QuestionLogic.TYPE_PARENTHESIS:
                answer = evaluateExpression(theRoot.getOperands().get(0));
                break;
            default:
                break;
        }

        return answer;
    }

    /**
     * A "/data/" path gives the matching question's answer, or null when none matches; other text
     * loses every single quote, e.g. 'yes' gives yes and 12 stays 12.
     */
    private String resolveXPathLiteral(String xPathLiteral) {

        String xPathLiteralResult = null;

        if(xPathLiteral.startsWith("/data/")) {

            QuestionExtra questionInstance = findQuestionByNodeSet(xPathLiteral);

            if (questionInstance!=null){

                xPathLiteralResult = questionInstance.getAnswer();

            }

        } else {

            xPathLiteralResult = xPathLiteral.replaceAll("'","");

        }

        return xPathLiteralResult;
    }

    /**
     * Covers "and", "or", comparisons and arithmetic, and returns "false" for any operator not
     * listed.
     */
    private String evaluateComparators(String matchString, String operand1, String operand2) {

        // Any pair other than two exact "true" strings, such as "true" and "1", falls through to
        // the "false" at the end.
        if (matchString.equals("and")) {

            if (operand1.equals("true") && operand2.equals("true")) {

                return "true";

            }

        }
        else if (matchString.equals("or")) {

            if (operand1.equals("true") || operand2.equals("true")) {

                return "true";
            }

            if (operand1.equals("false") && operand2.equals("false")) {

                return "false";
            }

            // Neither side is a plain boolean, so both are kept. For example, 3 or 5 gives "3 |
            // 5", and a comparison that receives this as its right side tests each part in turn.
            return operand1 + " | " + operand2;

        }
        else if (matchString.equals("=") || matchString.equals("!=") || matchString.equals(">") || matchString.equals("<")
                || matchString.equals(">=") || matchString.equals("<=") || matchString.equals("-") || matchString.equals("+")
                || matchString.equals("mult") || matchString.equals("*") || matchString.equals("mod")  || matchString.equals("%")
                || matchString.equals("/") || matchString.equals("div") ){

            double operand1Double;
            double operand2Double = 0;
            String[] operand2DoubleMultiple = operand2.split(" \\| ");

            try{
                // The left side must parse as a number; a joined value such as "3 | 5" on the left
                // lands in the catch.
                operand1Double = Double.parseDouble(operand1);

                //avoid processing an operand2 containing multiple double(where it contains)
                if(!operand2.contains("|")){
                    operand2Double = Double.parseDouble(operand2);
                }

            }catch (NumberFormatException nfe ) {
                // Operands that are not both numeric: "=" and "!=" compare the text, and every
                // other comparison and arithmetic result is "false".
                if (matchString.equals("=") || matchString.equals("!=")) {
                    // For "a" != "b", equals gives false and matchString.equals("=") is false, so
                    // false == false returns "true".
                    return "" + (operand1.equals(operand2) == matchString.equals("="));
                }
                return "false";
            }

            if (matchString.equals("=") || matchString.equals("!=") || matchString.equals(">") || matchString.equals("<")
                    || matchString.equals(">=") || matchString.equals("<=")) {

                boolean truth = false;

                //in case operand2 contains multiple double then check where any meets the condition
                //assuming we use OR between them otherwise we would consider only the last statement

                if(operand2.contains("|")){

                    // A part that fails to parse keeps the previous operand2Double, which is 0
                    // before any success. For example, 2 > "x | 5" tests 2 > 0 for "x" and returns
                    // "true".
                    for (String strVal: operand2DoubleMultiple) {

                        try{
                            operand2Double = Double.parseDouble(strVal);
                        }catch (NumberFormatException nfe ) {
                            //check others. just ignore. this form is not supported
                        }

                        if (evaluateMathTruth(matchString, operand1Double, operand2Double)) {
                            truth = true;
                            break;
                        }

                    }

                }else{
                    if (evaluateMathTruth(matchString, operand1Double, operand2Double)) {
                        truth = true;
                    }
                }

                if (truth) {
                    return "true";
                } else {
                    return "false";
                }

            } else if (matchString.equals("-")) {
                // Arithmetic results use Double's string form, e.g. 2 + 3 gives "5.0". A right
                // side joined with " | " is never parsed, so operand2Double stays 0 and 7 - "3 |
                // 5" gives "7.0".
                return "" + (operand1Double - operand2Double);
            }
            else if (matchString.equals("+")) {
                return "" + (operand1Double + operand2Double);
            }
            else if (matchString.equals("mult") || matchString.equals("*")) {
                return "" + (operand1Double * operand2Double);
            }
            else if (matchString.equals("mod") || matchString.equals("%")) {
                return "" + (operand1Double % operand2Double);
            }
            else if (matchString.equals("div") || matchString.equals("/")) {
                return "" + (operand1Double / operand2Double);
            }

        }

        return "false";
    }

    /**
     * Uses Java double comparison, so any comparison with NaN is false except "!=". An unknown
     * operator also gives false.
     */
    private boolean evaluateMathTruth(String matchString, double operand1Double, double operand2Double) {

        if (matchString.equals("=")) {

            if (operand1Double == operand2Double){

                return true;
            }

        }
        else if (matchString.equals("!=")) {

            if (operand1Double != operand2Double){

                return true;
            }

        }
        else if (matchString.equals(">")) {

            if (operand1Double > operand2Double){

                return true;
            }

        }
        else if (matchString.equals("<")) {

            if (operand1Double < operand2Double){

                return true;
            }

        }
        else if (matchString.equals(">=")) {

            if (operand1Double >= operand2Double){

                return true;
            }

        }
        else if (matchString.equals("<=")) {

            if (operand1Double <= operand2Double){
                return true;
            }

        }

        return false;
    }


    /**
     * "not" is "true" only for the exact string "false", so a null (a path matching no question)
     * or non-boolean operand gives "false". "isblank" needs the empty string.
     */
    private String evaluateUniParamFunction(String functionName, String firstOperand) {

        if(functionName.equals("not")) {

            if("false".equals(firstOperand)) {

                return "true";

            }

        } else if (functionName.equals("isblank")) {

            if("".equals(firstOperand)) {

                return "true";

            }
        }

        return "false";
    }


    /**
     * For "selected" and "is-selected", multiple choices in the first operand are joined by
     * "#!&#", and the result is true when one choice equals the second operand, e.g. "a#!&#b" with
     * "b". For "contains", each choice is tested as a substring instead, so "apple#!&#pear" with
     * "ear" is true. Any other name gives "false".
     */
    private String evaluateBiParamFunction(String functionName, String firstOperand, String secondOperand) {

        // a path matching no question has no answer to hold the value
        if (firstOperand == null) {
            return "false";
        }

        if(functionName.equals("selected") || functionName.equals("is-selected")) {

            //do the string split here
            if (firstOperand.contains("#!&#")) {

                String[] cbAnswers = firstOperand.split("#!&#");

                for (int j = 0; j < cbAnswers.length; j++) {

                    if(cbAnswers[j].equals(secondOperand)){
                        return "true";
                    }

                }

            } else {

                if(firstOperand.equals(secondOperand)) {
                    return "true";
                }

            }

        } else if (functionName.equals("contains")) {

            if (firstOperand.contains("#!&#")) {

                String[] cbAnswers = firstOperand.split("#!&#");

                for (int j = 0; j < cbAnswers.length; j++) {

                    if(cbAnswers[j].contains(secondOperand)){
                        return "true";
                    }

                }

            } else {

                if(firstOperand.contains(secondOperand)) {
                    return "true";
                }

            }

        }

        return "false";
    }


    private void  evaluateTriParamsFunction(String functionName, String firstOperand, String secondOperand, String thirdOperand) {

        if(functionName.equals("if")) {

        }
    }

    /**
     * Linear search that returns the first question whose nodeset equals the path exactly.
     * Questions without a nodeset are skipped, and a null list or no match gives null.
     */
    private QuestionExtra findQuestionByNodeSet(String value){

        if(questionsList!=null){

            for(QuestionExtra q:questionsList){

                if (q.getNodeset() != null) {

                    if((q.getNodeset()).equals(value)){

                        return q;
                    }
                }
            }
        }

        return null;
    }
}
