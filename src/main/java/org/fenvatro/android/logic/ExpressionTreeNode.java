/*
 * A node of the parsed expression tree: a type code from QuestionLogic's TYPE_ constants, the
 * matched text, and child operands that the evaluator reads by index in argument order.
 */
package org.fenvatro.android.logic;

import java.util.ArrayList;

public class ExpressionTreeNode {

    int type;
    String matchString;
    ExpressionTreeNode parent;
    ArrayList<ExpressionTreeNode> operands = new ArrayList<ExpressionTreeNode>();
    Token token;

    public ArrayList<ExpressionTreeNode> getOperands() {
        return operands;
    }

    public Token getToken() {
        return token;
    }

    public String getMatchString() {
        return matchString;
    }

    @Override
    public String toString() {
        return "TYPE: " + type + " MATCHSTRING: " + matchString;
    }
}
