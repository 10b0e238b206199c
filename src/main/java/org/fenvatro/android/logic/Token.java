/*
 * A lexical token with a type, start, end, matched text, optional value and tree root; toString
 * prints the value when set, otherwise the text.
 */
package org.fenvatro.android.logic;

public class Token {

    int type;
    int start;
    int end;
    String matchString;
    Object value;

    ExpressionTreeNode treeRoot;

    @Override
    public String toString() {

        if(value != null){

            return value + "";
        } else {

            return matchString;
        }
    }
}
