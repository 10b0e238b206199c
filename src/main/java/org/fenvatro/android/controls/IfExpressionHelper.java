/*
 * Resolves if(condition,trueValue,falseValue) forms in an expression string, then evaluates what
 * remains. Each pass finds the first match of REGEX_IF, evaluates its condition with the shared
 * InfixPostfixEvaluator and substitutes the chosen clause. Because clauses cannot contain commas,
 * an if nested inside another only matches once the outer one has been rewritten.
 */
package org.fenvatro.android.controls;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfExpressionHelper {
    private class IfExpression {

        private String mConditionClause = "";
        private String mTrueClause = "";
        private String mFalseClause = "";

        public IfExpression() {
        }

        public String getConditionClause() {
            return mConditionClause;
        }

        public void setConditionClause(String conditionClause) {
            mConditionClause = conditionClause;
        }

        public String getTrueClause() {
            return mTrueClause;
        }

        public void setTrueClause(String trueClause) {
            mTrueClause = trueClause;
        }

        public String getFalseClause() {
            return mFalseClause;
        }

        public void setFalseClause(String falseClause) {
            mFalseClause = falseClause;
        }

        public boolean getConditionResult() {
            boolean result = false;

            // The condition counts as true only if the evaluator's result prints exactly as
            // "true".
            if (eval.evalInfix(mConditionClause)
                    .toString()
                    .equals("true")) {
                result = true;
            }

            return result;
        }
    }

    InfixPostfixEvaluator eval = new InfixPostfixEvaluator();
    private static final String REGEX_IF = "if\\(([^,]*),([^,]*),([^,]*)\\)";

    public String computeExpression(String string) {
        String data = string;
        // The loop ends when no "if" remains or none matches the pattern, so text such as a
        // variable containing "if" cannot loop forever.
        while (data.contains("if")) {
            Pattern pattern = Pattern.compile(REGEX_IF);
            Matcher matcher = pattern.matcher(data);

            if (matcher.find()) {
                IfExpression exp = new IfExpression();
                exp.setConditionClause(matcher.group(1)
                        .trim());
                exp.setTrueClause(matcher.group(2)
                        .trim());
                exp.setFalseClause(matcher.group(3)
                        .trim());
                String falseClause = exp.getFalseClause();
                // The greedy third group can take in closing brackets that belong to the
                // surrounding text. Example: "(if(c,1,2))+3" matches with a false clause of "2)",
                // which gives redundancy 1. Trimming gives "2", and the padding brings back ")",
                // so the result is "(2)+3".
                int redundancy = countRedundancyBracket(falseClause);
                String resultClause = exp.getTrueClause();
                if (!exp.getConditionResult()) {
                    resultClause = falseClause.substring(0, falseClause.length() - redundancy);
                }
                // replaceFirst with the same pattern rewrites the same match that was just found;
                // quoteReplacement keeps any "$" or "\" in the clause literal.
                data = data.replaceFirst(REGEX_IF, Matcher.quoteReplacement(resultClause + getPaddingBracket(redundancy)));
            } else {
                // no further if-expression can be resolved
                break;
            }
        }

        // "null" in the remaining text is treated as 0 for the final evaluation only.
        String result = eval.evalInfix(data.replace("null", "0")).toString();
        Log.e("result", result);
        return result;
    }

    /**
     * Returns as many ")" as requested; zero gives "".
     */
    private String getPaddingBracket(int quality) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < quality; i++) {
            builder.append(")");
        }
        return builder.toString();
    }

    /**
     * Returns the number of surplus closing brackets: "2)" gives 1 and "(a)" gives 0.
     */
    private int countRedundancyBracket(String input) {
        int opening = 0;
        int closing = 0;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '(') {
                opening++;
            } else if (input.charAt(i) == ')') {
                closing++;
            }
        }
        return closing - opening;
    }
}
