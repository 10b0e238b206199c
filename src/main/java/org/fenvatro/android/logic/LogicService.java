/*
 * Parses a textual condition or calculation into a tree of ExpressionTreeNode objects.
 * generateExpressionTree pads the text, has tokenizeExpression find tokens with a fixed series of
 * regular expressions, and then calls generateTree over the whole span. tokenizeExpression records
 * each match, through replaceMatch, in two tables keyed by its first and last index. replaceMatch
 * also overwrites each match with spaces, so later patterns cannot see it and the brackets and
 * calls around it become matchable. generateTree then takes the top-level tokens of a span and
 * folds signs, brackets and operators by precedence into single tokens that carry a built subtree,
 * recursing into any span whose token has no subtree yet. Both tables are shared by every
 * recursive call and are rewritten as tokens merge.
 */
package org.fenvatro.android.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no fields, so an instance keeps no state between calls; all parse state lives in the two
 * tables passed from method to method.
 */
public class LogicService {
    
    /**
     * Returns the root node for the whole expression. The text is wrapped in a space on each side
     * because several patterns (numbers, comparators, word operators, brackets) need one character
     * before and after a match; without it, an expression such as 5 at the very edge would not be
     * tokenized.
     */
    public ExpressionTreeNode generateExpressionTree(String expression){
        
        // Keyed by the index where a token begins; generateTree walks a span by probing this table
        // at each index.
        Hashtable<Integer,Token> tokensStarts = new Hashtable<Integer, Token>();
        // Keyed by the index of a token's last character, inclusive; it is updated together with
        // tokensStarts whenever tokens merge.
        Hashtable<Integer,Token> tokensEnds = new Hashtable<Integer, Token>();
        String expr = " " + expression + " ";
        // The returned map is not needed, since the two tables are filled in place. The buffer
        // tokenizeExpression builds is expr with one more space on each side, so stored indices
        // are one greater than the matching indices in expr. generateTree reads positions only
        // from the tables and text only from matchString, so the shift does not affect it.
        tokenizeExpression(expr, tokensStarts, tokensEnds);
        // The span is 0 to expr.length() - 1, inclusive. With the one-index shift every token
        // still lies inside it, because the last two characters of the buffer are spaces and no
        // token starts there.
        return generateTree(expr, tokensStarts, tokensEnds, 0, expr.length() -1);
    }
    
    /**
     * Builds the subtree for the inclusive range startIndex..endindex and returns its root. It
     * works in passes over a local list of top-level tokens: signs first, then brackets, then
     * operator buckets from tightest to loosest, then a final sweep that turns literals and
     * function calls into nodes. Each merge replaces several tokens by one Token whose treeRoot
     * holds the built node, so later passes treat the merged part as one operand. A token with no
     * treeRoot gets its node from a recursive call on that token's own span.
     */
    private ExpressionTreeNode generateTree(String expr, Hashtable<Integer,Token> tokensStarts, Hashtable<Integer,Token> tokensEnds, int startIndex, int endindex){
        
        // Reassigned by each reduction and by each token handled in the final sweep, so the node
        // returned is the one made by the last step that assigned it.
        ExpressionTreeNode myRoot = null;
        ArrayList<Token> topTokens = new ArrayList<Token>();
        int i;
        // Collects the tokens not nested in another. When a token starts at i, i jumps to its last
        // index and the loop increment moves past it, so tokens inside a bracket or call are
        // skipped here and reached only by recursion into that span. Example: for ( 1 + 2 ) * 3
        // only the bracket token, the * and the 3 are collected.
        for(i = startIndex; i < endindex + 1; i++){
            Token foundToken = tokensStarts.get(Integer.valueOf(i));            
            if(foundToken != null){
                i = foundToken.end;
                topTokens.add(foundToken);
            }
        }
            
        // A + or - at the front is a sign, not a binary operator. It is folded with the token
        // after it before the buckets are filled; otherwise bucket 7 would treat it as a binary
        // operator. An empty span, such as the inside of (), leaves topTokens empty, and get(0)
        // throws IndexOutOfBoundsException.
        if(topTokens.get(0).type == QuestionLogic.TYPE_BINARY_MATH_OPERATOR){
            String op = (topTokens.get(0).matchString.trim());
            if(op.equals("+") || op.equals("-")){
                myRoot = new ExpressionTreeNode();
                myRoot.type = topTokens.get(0).type;
                myRoot.matchString = topTokens.get(0).matchString;
                // The operand is the next top-level token. If it already carries a tree, such as a
                // merged bracket, that tree is reused; otherwise a recursive call on its span
                // builds a leaf or call node. A lone sign with nothing after it makes get(1)
                // throw.
                Token tok = topTokens.get(1);
                if(tok.treeRoot != null){
                    myRoot.operands.add(tok.treeRoot);
                    tok.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode result = generateTree(expr, tokensStarts, tokensEnds, tok.start, tok.end);
                        myRoot.operands.add(result);
                        result.parent = myRoot;
                }
                // The sign node and its operand become one token typed as a decimal literal,
                // spanning from the sign's first index to the operand's last, so the buckets below
                // see -2 as a single number-like operand.
                Token newToken = new Token();
                newToken.end = tok.end;
                newToken.start = topTokens.get(0).start;
                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL;
                newToken.treeRoot = myRoot;
                //collapse the leading sign and its operand into one token
                topTokens.remove(0);
                topTokens.remove(0);
                topTokens.add(0, newToken);
                // topTokens.get(0) is now newToken, whose start equals the sign's start, so this
                // drops the sign's entry; the next lines drop the operand's entries before the
                // merged token is registered under the joined span.
                tokensStarts.remove(Integer.valueOf(topTokens.get(0).start));
                tokensStarts.remove(Integer.valueOf(tok.start));
                tokensEnds.remove(Integer.valueOf(topTokens.get(0).end));
                tokensEnds.remove(Integer.valueOf(tok.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        // A + or - that follows another math operator, a comparator or a word operator is also a
        // sign. Example: 3 * -2 gives [3, *, -, 2]; at i = 2 the - follows *, so - and 2 become
        // one token and the list becomes [3, *, -2], which bucket 5 reduces as 3 * (-2). Starting
        // at 1 keeps i - 1 valid, and the size is read again after each merge shrinks the list.
        for(i = 1; i < topTokens.size(); i++){
            switch(topTokens.get(i).type){
                case QuestionLogic.TYPE_BINARY_MATH_OPERATOR:
                    String op = (topTokens.get(i).matchString.trim());
                    if(op.equals("+") || op.equals("-")){
                        myRoot = new ExpressionTreeNode();
                        myRoot.type = topTokens.get(i).type;
                        myRoot.matchString = topTokens.get(i).matchString;
                        // Only these three kinds of left neighbour make the sign unary. After a
                        // literal, a bracket or a merged token the operator stays in place and
                        // bucket 7 reduces it as binary.
                        switch(topTokens.get(i - 1).type){
                            case QuestionLogic.TYPE_BINARY_MATH_OPERATOR:
                            case QuestionLogic.TYPE_LOGICAL_COMPARATOR:
                            case QuestionLogic.TYPE_WORD_OPERATOR:
                                // Same fold as for a leading sign, with the operand at i + 1; a
                                // sign at the very end of the list makes get(i + 1) throw.
                                Token tok = topTokens.get(i + 1);
                                if(tok.treeRoot != null){
                                    myRoot.operands.add(tok.treeRoot);
                                    tok.treeRoot.parent = myRoot;
                                }
                                else{
                                        ExpressionTreeNode result = generateTree(expr, tokensStarts, tokensEnds, tok.start, tok.end);
                                        myRoot.operands.add(result);
                                        result.parent = myRoot;
                                }
                                Token newToken = new Token();
                                newToken.end = tok.end;
                                newToken.start = topTokens.get(i).start;
                                newToken.treeRoot = myRoot;
                                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL;
                                // Two removals at i drop the sign and then its operand, which has
                                // shifted down into slot i; the merged token is then put back at
                                // i.
                                topTokens.remove(i);
                                topTokens.remove(i);
                                topTokens.add(i, newToken);
                                tokensStarts.remove(Integer.valueOf(topTokens.get(i).start));
                                tokensStarts.remove(Integer.valueOf(tok.start));
                                tokensEnds.remove(Integer.valueOf(topTokens.get(i).end));
                                tokensEnds.remove(Integer.valueOf(tok.end));
                                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
                                break;
                        }
                    }
                    break;
            }
        }

        // Each bucket holds the top-level tokens of one precedence level. Buckets are reduced in
        // ascending order, and each bucket is reduced fully, left to right, before the next one
        // starts. So a lower bucket number binds tighter, and operators of one level group from
        // the left: div, /, %, mod, * and mult all go to bucket 5, + and - to bucket 7.
        Hashtable<Integer,ArrayList<Token>> precedenceTable = new Hashtable<Integer,ArrayList<Token>>();
        //0 -> parens
        //1, 2, 3, 4, 6 -> (empty)
        //5 -> div / % mod * mult
        //7 -> plus minus
        //8 -> (empty)
        //9 -> lte
        //10 -> gte
        //11 -> lt
        //12 -> gt
        //13 -> eq
        //14 -> neq
        //15 -> and
        //16 -> or
        
        for(i = 0; i < 17; i++){
            // Every bucket from 0 to 16 gets a list, including those no case below fills, so each
            // get(n) further down returns a list and isEmpty() can be called on it.
            precedenceTable.put(i, new ArrayList<Token>());
        }
        // Tokens are bucketed in list order, so each bucket holds its operators left to right;
        // that order is what makes operators of one level group from the left.
        Iterator <Token> tokens = topTokens.iterator();

        while(tokens.hasNext()){
            Token token = tokens.next();
            // Literals, paths, calls and merged sign tokens match no case, so they stay only in
            // topTokens as operands. Word operators are told apart with startsWith on the trimmed
            // text; math operators and comparators with equals.
            switch(token.type){
                case QuestionLogic.TYPE_PARENTHESIS:
                    precedenceTable.get(0).add(token);
                    break;
                case QuestionLogic.TYPE_WORD_OPERATOR:
                    if(token.matchString.trim().startsWith("div")){
                        precedenceTable.get(5).add(token);
                    }
                    else if (token.matchString.trim().startsWith("mod")){
                        precedenceTable.get(5).add(token);
                    }
                    else if (token.matchString.trim().startsWith("mult")){
                        precedenceTable.get(5).add(token);
                    }
                    else if (token.matchString.trim().startsWith("and")){
                        precedenceTable.get(15).add(token);
                    }
                    else if (token.matchString.trim().startsWith("or")){
                        precedenceTable.get(16).add(token);
                    }
                    break;
                case QuestionLogic.TYPE_BINARY_MATH_OPERATOR:
                    if(token.matchString.trim().equals("/")){
                        precedenceTable.get(5).add(token);
                    }
                    else if (token.matchString.trim().equals("%")){
                        precedenceTable.get(5).add(token);
                    }
                    else if (token.matchString.trim().equals("*")){
                        precedenceTable.get(5).add(token);
                    }
                    else if (token.matchString.trim().equals("+")){
                        precedenceTable.get(7).add(token);
                    }
                    else if (token.matchString.trim().equals("-")){
                        precedenceTable.get(7).add(token);
                    }
                    break;
                case QuestionLogic.TYPE_LOGICAL_COMPARATOR:
                    // The exact text picks one of six buckets, 9 to 14, and these are later
                    // drained in bucket order, not by position.
                    if(token.matchString.trim().equals("<=")){
                        precedenceTable.get(9).add(token);
                    }
                    else if (token.matchString.trim().equals(">=")){
                        precedenceTable.get(10).add(token);
                    }
                    else if (token.matchString.trim().equals("<")){
                        precedenceTable.get(11).add(token);
                    }
                    else if (token.matchString.trim().equals(">")){
                        precedenceTable.get(12).add(token);
                    }
                    else if (token.matchString.trim().equals("=")){
                        precedenceTable.get(13).add(token);
                    }
                    else if (token.matchString.trim().equals("!=")){
                        precedenceTable.get(14).add(token);
                    }
                    break;
            }        
        }

        // Brackets are reduced first. Each bracket's inside, from the index after '(' to the one
        // before ')', is parsed by a recursive call, and the result hangs as the single operand of
        // a node of the bracket's type.
        if(!precedenceTable.get(0).isEmpty()){
            tokens = precedenceTable.get(0).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                // The recursive call finds the inner tokens that the top-level scan skipped, and
                // it rewrites the shared tables for that inner span as it merges them.
                ExpressionTreeNode result = generateTree(expr, tokensStarts, tokensEnds, (token.start + 1), (token.end - 1));
                myRoot.operands.add(result);
                result.parent = myRoot;
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = token.end;
                newToken.start = token.start;
                // The replacement takes the type of the inner tree's root node and the same start
                // and end, so its table entries are overwritten in place rather than removed.
                newToken.type = result.type; 
                // Keeping the bracket's slot in topTokens lets the operators on either side still
                // find it as their neighbour.
                int index = topTokens.indexOf(token);
                topTokens.remove(index);
                topTokens.add(index, newToken);
                tokensStarts.put(Integer.valueOf(token.start), newToken);
                tokensEnds.put(Integer.valueOf(token.end), newToken);
            }
        }
        // Binary reduction, used in the same form for the operator buckets below. Find the
        // operator's current position, take the neighbours on each side as operands, build a node
        // with left then right operand, and replace the three tokens with one token spanning from
        // the left operand's start to the right operand's end. Each merge shrinks topTokens, so
        // positions are looked up with indexOf each time instead of kept from the bucketing pass.
        if(!precedenceTable.get(1).isEmpty()){
            tokens = precedenceTable.get(1).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                Token leftToken = topTokens.get(index - 1);
                Token rightToken = topTokens.get(index + 1);
                // Neighbours are removed by object. After the left one goes, the operator and
                // right operand each shift down by one, which is why the position is found again
                // before the replacement.
                topTokens.remove(leftToken);
                topTokens.remove(rightToken);
                
                if(leftToken.treeRoot != null){
                    myRoot.operands.add(leftToken.treeRoot);
                    leftToken.treeRoot.parent = myRoot;
                }
                else{
                        // A neighbour with no tree yet is a literal, path or call token; recursing
                        // on its own span builds its node in the final sweep of that call.
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                        myRoot.operands.add(rightResult);
                        rightResult.parent = myRoot;
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                newToken.matchString = token.matchString;
                // The merged token is typed as a decimal literal whatever the operator, marking an
                // arithmetic result for later buckets and for the final sweep.
                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL; 
                index = topTokens.indexOf(token);
                topTokens.remove(index);
                topTokens.add(index, newToken);
                // The entries of the three old tokens are dropped and the merged token is
                // registered under its full span. Any later scan of these positions, in this call
                // or a recursive one, then finds one token with its tree instead of the pieces.
                tokensStarts.remove(Integer.valueOf(leftToken.start));
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(leftToken.end));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        if(!precedenceTable.get(2).isEmpty()){
            tokens = precedenceTable.get(2).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                // index - 1 and index + 1 need a neighbour on each side of the operator; an
                // operator first or last in the list makes get throw IndexOutOfBoundsException.
                Token leftToken = topTokens.get(index - 1);
                Token rightToken = topTokens.get(index + 1);
                topTokens.remove(leftToken);
                topTokens.remove(rightToken);
                
                if(leftToken.treeRoot != null){
                    myRoot.operands.add(leftToken.treeRoot);
                    leftToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                        myRoot.operands.add(rightResult);
                        rightResult.parent = myRoot;
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                newToken.matchString = token.matchString;
                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL; 
                index = topTokens.indexOf(token);
                topTokens.remove(index);
                topTokens.add(index, newToken);
                tokensStarts.remove(Integer.valueOf(leftToken.start));
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(leftToken.end));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        if(!precedenceTable.get(3).isEmpty()){
            tokens = precedenceTable.get(3).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                Token leftToken = topTokens.get(index - 1);
                Token rightToken = topTokens.get(index + 1);
                topTokens.remove(leftToken);
                topTokens.remove(rightToken);
                
                // A neighbour that already has a tree is re-parented onto the new node rather than
                // rebuilt; this is how subtrees from tighter buckets become operands of looser
                // ones.
                if(leftToken.treeRoot != null){
                    myRoot.operands.add(leftToken.treeRoot);
                    leftToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                        myRoot.operands.add(rightResult);
                        rightResult.parent = myRoot;
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                newToken.matchString = token.matchString;
                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL; 
                index = topTokens.indexOf(token);
                topTokens.remove(index);
                topTokens.add(index, newToken);
                tokensStarts.remove(Integer.valueOf(leftToken.start));
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(leftToken.end));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        if(!precedenceTable.get(4).isEmpty()){
            tokens = precedenceTable.get(4).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                Token leftToken = topTokens.get(index - 1);
                Token rightToken = topTokens.get(index + 1);
                topTokens.remove(leftToken);
                topTokens.remove(rightToken);
                
                if(leftToken.treeRoot != null){
                    myRoot.operands.add(leftToken.treeRoot);
                    leftToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                        myRoot.operands.add(rightResult);
                        rightResult.parent = myRoot;
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                // newToken keeps the operator's text in matchString, so a merged token still
                // records which operator joined its parts.
                newToken.matchString = token.matchString;
                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL; 
                index = topTokens.indexOf(token);
                topTokens.remove(index);
                topTokens.add(index, newToken);
                tokensStarts.remove(Integer.valueOf(leftToken.start));
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(leftToken.end));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        // Bucket 5 holds *, /, %, div, mod and mult. Example: 8 / 4 * 2 gives [8, /, 4, *, 2]; /
        // is reduced first into [8/4, *, 2], then * takes the merged token as its left operand,
        // giving (8 / 4) * 2 = 4 rather than 8 / (4 * 2) = 1.
        if(!precedenceTable.get(5).isEmpty()){
            tokens = precedenceTable.get(5).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                Token leftToken = topTokens.get(index - 1);
                Token rightToken = topTokens.get(index + 1);
                topTokens.remove(leftToken);
                topTokens.remove(rightToken);
                
                if(leftToken.treeRoot != null){
                    myRoot.operands.add(leftToken.treeRoot);
                    leftToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                        myRoot.operands.add(rightResult);
                        rightResult.parent = myRoot;
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                newToken.matchString = token.matchString;
                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL; 
                index = topTokens.indexOf(token);
                topTokens.remove(index);
                topTokens.add(index, newToken);
                tokensStarts.remove(Integer.valueOf(leftToken.start));
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(leftToken.end));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        if(!precedenceTable.get(6).isEmpty()){
            tokens = precedenceTable.get(6).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                Token leftToken = topTokens.get(index - 1);
                Token rightToken = topTokens.get(index + 1);
                topTokens.remove(leftToken);
                topTokens.remove(rightToken);
                
                if(leftToken.treeRoot != null){
                    myRoot.operands.add(leftToken.treeRoot);
                    leftToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                        myRoot.operands.add(rightResult);
                        rightResult.parent = myRoot;
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                newToken.matchString = token.matchString;
                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL; 
                index = topTokens.indexOf(token);
                topTokens.remove(index);
                topTokens.add(index, newToken);
                tokensStarts.remove(Integer.valueOf(leftToken.start));
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(leftToken.end));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        // Bucket 7 holds the + and - left after the sign steps. Example: 1 + 2 * 3 has already
        // become [1, +, 2*3] after bucket 5, so + takes the product as its right operand.
        if(!precedenceTable.get(7).isEmpty()){
            tokens = precedenceTable.get(7).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                // The null check covers an operator with no left neighbour; a sign at index 0 has
                // already been folded into its operand by the leading-sign step, before this
                // bucket was filled.
                Token leftToken = null;
                if(index > 0){
                    leftToken = topTokens.get(index - 1);
                }
                Token rightToken = topTokens.get(index + 1);
                if(leftToken != null){
                    topTokens.remove(leftToken);
                }
                topTokens.remove(rightToken);
                
                if(leftToken != null){
                    if(leftToken.treeRoot != null){
                        myRoot.operands.add(leftToken.treeRoot);
                        leftToken.treeRoot.parent = myRoot;
                    }
                    else{
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                    }
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                    ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                    myRoot.operands.add(rightResult);
                    rightResult.parent = myRoot;  
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                newToken.matchString = token.matchString;
                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL; 
                index = topTokens.indexOf(token);
                topTokens.remove(index);
                topTokens.add(index, newToken);
                // The left operand's entries are dropped only when it exists; the operator's and
                // right operand's entries are dropped in every case.
                if(leftToken != null){
                    tokensStarts.remove(Integer.valueOf(leftToken.start));
                    tokensEnds.remove(Integer.valueOf(leftToken.end));
                }
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        // Bucket 8 is drained with the same code as bucket 7, including its check for an operator
        // with nothing on its left.
        if(!precedenceTable.get(8).isEmpty()){
            tokens = precedenceTable.get(8).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                Token leftToken = null;
                if(index > 0){
                    leftToken = topTokens.get(index - 1);
                }
                Token rightToken = topTokens.get(index + 1);
                if(leftToken != null){
                    topTokens.remove(leftToken);
                }
                topTokens.remove(rightToken);
                
                if(leftToken != null){
                    if(leftToken.treeRoot != null){
                        myRoot.operands.add(leftToken.treeRoot);
                        leftToken.treeRoot.parent = myRoot;
                    }
                    else{
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                    }
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                    ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                    myRoot.operands.add(rightResult);
                    rightResult.parent = myRoot;  
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                newToken.matchString = token.matchString;
                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL; 
                index = topTokens.indexOf(token);
                topTokens.remove(index);
                topTokens.add(index, newToken);
                if(leftToken != null){
                    tokensStarts.remove(Integer.valueOf(leftToken.start));
                    tokensEnds.remove(Integer.valueOf(leftToken.end));
                }
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
                
            }
        }
        
        // The six comparator buckets are joined into one list and reduced in one pass, bucket
        // after bucket. So every <= goes first, then >=, <, >, = and !=, whatever their positions.
        // Example: /d/a = 1 < 2 becomes [/d/a, =, 1<2], because < in bucket 11 is reduced before =
        // in bucket 13.
        List<Token> booleanTokens = new ArrayList<Token>();
        
        for(java.util.Iterator<Token> tokenObjects = precedenceTable.get(9).iterator(); tokenObjects.hasNext();){
            booleanTokens.add(tokenObjects.next());
        }
        for(java.util.Iterator<Token> tokenObjects = precedenceTable.get(10).iterator(); tokenObjects.hasNext();){
            booleanTokens.add(tokenObjects.next());
        }
        for(java.util.Iterator<Token> tokenObjects = precedenceTable.get(11).iterator(); tokenObjects.hasNext();){
            booleanTokens.add(tokenObjects.next());
        }
        for(java.util.Iterator<Token> tokenObjects = precedenceTable.get(12).iterator(); tokenObjects.hasNext();){
            booleanTokens.add(tokenObjects.next());
        }
        for(java.util.Iterator<Token> tokenObjects = precedenceTable.get(13).iterator(); tokenObjects.hasNext();){
            booleanTokens.add(tokenObjects.next());
        }
        for(java.util.Iterator<Token> tokenObjects = precedenceTable.get(14).iterator(); tokenObjects.hasNext();){
            booleanTokens.add(tokenObjects.next());
        }
        for(Token token:booleanTokens){
            myRoot = new ExpressionTreeNode();
            myRoot.type = token.type;
            myRoot.matchString = token.matchString;
            int index = topTokens.indexOf(token);
            Token leftToken = topTokens.get(index - 1);
            Token rightToken = topTokens.get(index + 1);
            topTokens.remove(leftToken);
            topTokens.remove(rightToken);

            if(leftToken.treeRoot != null){
                myRoot.operands.add(leftToken.treeRoot);
                leftToken.treeRoot.parent = myRoot;
            }
            else{
                    ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                    myRoot.operands.add(leftResult);
                    leftResult.parent = myRoot;
            }
            if(rightToken.treeRoot != null){
                myRoot.operands.add(rightToken.treeRoot);
                rightToken.treeRoot.parent = myRoot;
            }
            else{
                    ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                    myRoot.operands.add(rightResult);
                    rightResult.parent = myRoot;
            }
            Token newToken = new Token();
            newToken.treeRoot = myRoot;
            newToken.end = rightToken.end;
            newToken.start = leftToken.start;
            newToken.matchString = token.matchString;
            // A comparison yields a boolean, so the merged token is typed as a boolean literal,
            // unlike the arithmetic buckets above.
            newToken.type = QuestionLogic.TYPE_BOOLEAN_LITERAL; 
            newToken.matchString = token.matchString;
            index = topTokens.indexOf(token);
            // Here the operator is removed by object; the index found just before still marks its
            // slot, and the merged token goes there.
            topTokens.remove(token);
            topTokens.add(index, newToken);
            tokensStarts.remove(Integer.valueOf(leftToken.start));
            tokensStarts.remove(Integer.valueOf(token.start));
            tokensStarts.remove(Integer.valueOf(rightToken.start));
            tokensEnds.remove(Integer.valueOf(leftToken.end));
            tokensEnds.remove(Integer.valueOf(token.end));
            tokensEnds.remove(Integer.valueOf(rightToken.end));
            tokensStarts.put(Integer.valueOf(newToken.start), newToken);
            tokensEnds.put(Integer.valueOf(newToken.end), newToken);
        }
        // Clearing empties only this local list; the tokens it held are still in their buckets.
        booleanTokens.clear();
        
        // and binds tighter than or because bucket 15 is drained before 16. Example: /d/a or /d/b
        // and /d/c first becomes [/d/a, or, /d/b and /d/c], then one or node with the and node as
        // its right operand.
        if(!precedenceTable.get(15).isEmpty()){
            tokens = precedenceTable.get(15).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                Token leftToken = topTokens.get(index - 1);
                Token rightToken = topTokens.get(index + 1);
                topTokens.remove(leftToken);
                topTokens.remove(rightToken);

                if(leftToken.treeRoot != null){
                    myRoot.operands.add(leftToken.treeRoot);
                    leftToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                        myRoot.operands.add(rightResult);
                        rightResult.parent = myRoot;
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                newToken.matchString = token.matchString;
                // and and or both produce boolean-literal tokens, so three operands joined by two
                // ands reduce left to right: the first and merges its pair, and the second takes
                // that merged token as its left operand.
                newToken.type = QuestionLogic.TYPE_BOOLEAN_LITERAL; 
                newToken.matchString = token.matchString;
                index = topTokens.indexOf(token);
                topTokens.remove(token);
                topTokens.add(index, newToken);
                tokensStarts.remove(Integer.valueOf(leftToken.start));
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(leftToken.end));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        // or is drained last of all buckets; after it, each operator token that was placed in a
        // bucket has been merged with its operands.
        if(!precedenceTable.get(16).isEmpty()){
            tokens = precedenceTable.get(16).iterator();
            while(tokens.hasNext()){
                Token token = tokens.next();
                myRoot = new ExpressionTreeNode();
                myRoot.type = token.type;
                myRoot.matchString = token.matchString;
                int index = topTokens.indexOf(token);
                Token leftToken = topTokens.get(index - 1);
                Token rightToken = topTokens.get(index + 1);
                topTokens.remove(leftToken);
                topTokens.remove(rightToken);

                if(leftToken.treeRoot != null){
                    myRoot.operands.add(leftToken.treeRoot);
                    leftToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode leftResult = generateTree(expr, tokensStarts, tokensEnds, leftToken.start, leftToken.end);
                        myRoot.operands.add(leftResult);
                        leftResult.parent = myRoot;
                }
                if(rightToken.treeRoot != null){
                    myRoot.operands.add(rightToken.treeRoot);
                    rightToken.treeRoot.parent = myRoot;
                }
                else{
                        ExpressionTreeNode rightResult = generateTree(expr, tokensStarts, tokensEnds, rightToken.start, rightToken.end);
                        myRoot.operands.add(rightResult);
                        rightResult.parent = myRoot;
                }
                Token newToken = new Token();
                newToken.treeRoot = myRoot;
                newToken.end = rightToken.end;
                newToken.start = leftToken.start;
                newToken.matchString = token.matchString;
                newToken.type = QuestionLogic.TYPE_BOOLEAN_LITERAL; 
                newToken.matchString = token.matchString;
                index = topTokens.indexOf(token);
                topTokens.remove(token);
                topTokens.add(index, newToken);
                tokensStarts.remove(Integer.valueOf(leftToken.start));
                tokensStarts.remove(Integer.valueOf(token.start));
                tokensStarts.remove(Integer.valueOf(rightToken.start));
                tokensEnds.remove(Integer.valueOf(leftToken.end));
                tokensEnds.remove(Integer.valueOf(token.end));
                tokensEnds.remove(Integer.valueOf(rightToken.end));
                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
            }
        }
        
        // The final sweep turns what is left into nodes. Literal kinds become leaves unless a
        // merge already gave them a tree; calls get a node whose operands are parsed from their
        // argument spans. myRoot is reassigned for each token handled, so with several tokens left
        // the last one handled wins.
        if(!topTokens.isEmpty()){
            for(i = 0; i < topTokens.size(); i++){
                Token finalToken = topTokens.get(i);
                switch(finalToken.type){
                    case QuestionLogic.TYPE_STRING_LITERAL: // quoted string
                    case QuestionLogic.TYPE_NO_PARAMS_FUNCTION: // function with no params
                    case QuestionLogic.TYPE_DECIMAL_LITERAL: // number or arithmetic result
                    case QuestionLogic.TYPE_XPATH_LITERAL: // xpath
                    case QuestionLogic.TYPE_BOOLEAN_LITERAL: // boolean result
                        // A token with no tree is an untouched literal, path or no-argument call;
                        // its leaf node copies the token's type and matched text.
                        if(finalToken.treeRoot == null){
                            myRoot = new ExpressionTreeNode();
                            myRoot.type = finalToken.type;
                            myRoot.matchString = finalToken.matchString;
                        }
                        else{
                            myRoot = finalToken.treeRoot;
                        }
                        break;
                    case QuestionLogic.TYPE_UNI_PARAM_FUNCTION: // function with 1 param
                        // A call token's matchString is its name and brackets with the argument
                        // text already blanked, for example not(          ); the argument's own
                        // tokens are found through the tables.
                        if(finalToken.treeRoot == null){
                            myRoot = new ExpressionTreeNode();
                            myRoot.type = finalToken.type;
                            myRoot.matchString = finalToken.matchString;
                            
                            // start and end are absolute indices: the token's start plus the
                            // offsets of '(' and the last ')' in its text. The span includes both
                            // bracket positions, where no token begins, so only the argument's
                            // tokens are collected.
                            int start = finalToken.start + finalToken.matchString.indexOf("(");
                            int end = finalToken.start + finalToken.matchString.lastIndexOf(")");
                            
                            ExpressionTreeNode paramsValue = generateTree(expr,  tokensStarts,  tokensEnds,  start,  end);  
                            myRoot.operands.add(paramsValue);
                            paramsValue.parent = myRoot;
                            
                            // The name is the text before '(' with spaces trimmed. It sets the
                            // type of the replacement token: number and selected_count give
                            // decimals; not, isblank and boolean give booleans; date and string
                            // give strings. Any other name keeps its node in myRoot but leaves its
                            // token in topTokens unchanged.
                            String functionName = finalToken.matchString.substring(0, finalToken.matchString.indexOf("(")).trim();
                            
                            // Replacing the token and its table entries with one that carries the
                            // built node lets a later scan of the same span reuse that node
                            // instead of parsing the argument again.
                            if(functionName.equals("number")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL;
                                int index = topTokens.indexOf(finalToken ); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start));
                                tokensEnds.remove(Integer.valueOf(finalToken.end));
                                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken); 
                                break;
                            }
                            else if(functionName.equals("logicAction")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                // With i at 0 there is no earlier token, and the call keeps only
                                // its parsed argument.
                                if(i > 0){
                                    // a plain operand is parsed from its own span
                                    Token previous = topTokens.get(i - 1);
                                    ExpressionTreeNode first = previous.treeRoot != null ? previous.treeRoot
                                            : generateTree(expr, tokensStarts, tokensEnds, previous.start, previous.end);
                                    newToken.treeRoot.operands.add(0, first);
                                    first.parent = newToken.treeRoot;
                                    // Removing the earlier token shifts the call down by one, so
                                    // the indexOf that follows finds it at i - 1.
                                    topTokens.remove(i-1);
                                }
                                newToken.type = QuestionLogic.TYPE_XPATH_LITERAL;
                                int index = topTokens.indexOf(finalToken ); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start));
                                tokensEnds.remove(Integer.valueOf(finalToken.end));
                                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken);    
                                break;
                            }
                            else if(functionName.equals("not")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                newToken.type = QuestionLogic.TYPE_BOOLEAN_LITERAL;
                                int index = topTokens.indexOf(finalToken ); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start));
                                tokensEnds.remove(Integer.valueOf(finalToken.end));
                                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken);
                                break;
                            }
                            else if(functionName.equals("isblank")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                newToken.type = QuestionLogic.TYPE_BOOLEAN_LITERAL;
                                int index = topTokens.indexOf(finalToken ); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start));
                                tokensEnds.remove(Integer.valueOf(finalToken.end));
                                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken);    
                                break;
                            }
                            else if(functionName.equals("selected_count")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                newToken.type = QuestionLogic.TYPE_DECIMAL_LITERAL;
                                int index = topTokens.indexOf(finalToken ); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start));
                                tokensEnds.remove(Integer.valueOf(finalToken.end));
                                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken);    
                                break;
                            }
                            else if(functionName.equals("date")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                newToken.type = QuestionLogic.TYPE_STRING_LITERAL;
                                int index = topTokens.indexOf(finalToken ); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start));
                                tokensEnds.remove(Integer.valueOf(finalToken.end));
                                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken);    
                                break;
                            }
                            else if(functionName.equals("string")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                newToken.type = QuestionLogic.TYPE_STRING_LITERAL;
                                int index = topTokens.indexOf(finalToken ); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start));
                                tokensEnds.remove(Integer.valueOf(finalToken.end));
                                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken);    
                                break;
                            }
                            else if(functionName.equals("boolean")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                newToken.type = QuestionLogic.TYPE_BOOLEAN_LITERAL;
                                int index = topTokens.indexOf(finalToken ); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start));
                                tokensEnds.remove(Integer.valueOf(finalToken.end));
                                tokensStarts.put(Integer.valueOf(newToken.start), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken);    
                            }
                            // Reached after boolean and for any name not listed above; the node
                            // built for the call stays in myRoot either way.
                            break;
                        }
                        else{
                            // A call token that already has a tree was built by an earlier merge
                            // or recursive call, so its node is reused unchanged.
                            myRoot = finalToken.treeRoot;
                            break;
                        }
                    case QuestionLogic.TYPE_BI_PARAM_FUNCTION: // function with 2 params
                        // Two-argument calls split their span at the comma. Inner calls were
                        // blanked before this call matched, so the only comma left in matchString
                        // is its own and indexOf(',') finds the separator. Example: selected(
                        // /data/q , 'a' ) parses /data/q from '(' to the comma and 'a' from the
                        // comma to ')'.
                        if(finalToken.treeRoot == null){
                            myRoot = new ExpressionTreeNode();
                            myRoot.type = finalToken.type;
                            myRoot.matchString = finalToken.matchString;
                            int start = finalToken.start + finalToken.matchString.indexOf("(");
                            int end = finalToken.start + finalToken.matchString.lastIndexOf(")");
                            int mid = finalToken.start + finalToken.matchString.indexOf(",");
                            
                            ExpressionTreeNode leftExpressionValue = generateTree(expr,  tokensStarts,  tokensEnds,  start,  mid);
                            myRoot.operands.add(leftExpressionValue);
                            leftExpressionValue.parent = myRoot;
                            
                            // Both spans include the comma's index, where no token starts, so each
                            // side collects only its own argument.
                            ExpressionTreeNode rightExpressionValue = generateTree(expr,  tokensStarts,  tokensEnds,  mid,  end);
                            myRoot.operands.add(rightExpressionValue);
                            rightExpressionValue.parent = myRoot;
                            
                            String functionName = finalToken.matchString.substring(0, finalToken.matchString.indexOf("(")).trim();
                            
                            // Only selected gets a typed replacement token, a boolean; other
                            // two-argument names keep just their node.
                            if(functionName.equals("selected")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                newToken.type = QuestionLogic.TYPE_BOOLEAN_LITERAL;
                                int index = topTokens.indexOf(finalToken); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start ));
                                tokensEnds.remove(Integer.valueOf(finalToken.end ));
                                tokensStarts.put(Integer.valueOf(newToken.start ), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end ), newToken);   
                                break;
                            }
                            break;
                        }
                        else{
                            myRoot = finalToken.treeRoot;
                            break;
                        }
                    // Three-argument calls use the first and last commas as separators; for the
                    // same blanking reason these are the call's own two commas. The spans run from
                    // '(' to the first comma, between the commas, and from the second comma to
                    // ')'.
                    case QuestionLogic.TYPE_TRI_PARAMS_FUNCTION: // function with 3 params
                        if(finalToken.treeRoot == null){
                            myRoot = new ExpressionTreeNode();
                            myRoot.type = finalToken.type;
                            myRoot.matchString = finalToken.matchString;
                            int start = finalToken.start + finalToken.matchString.indexOf("(");
                            int mid1 = finalToken.start + finalToken.matchString.indexOf(",");
                            int mid2 = finalToken.start + finalToken.matchString.lastIndexOf(",");
                            int end = finalToken.start + finalToken.matchString.lastIndexOf(")");
                            ExpressionTreeNode leftExpressionValue = generateTree(expr,  tokensStarts,  tokensEnds,  start,  mid1);
                            myRoot.operands.add(leftExpressionValue);
                            leftExpressionValue.parent = myRoot;
                            ExpressionTreeNode middleExpressionValue = generateTree(expr,  tokensStarts,  tokensEnds,  mid1,  mid2);
                            myRoot.operands.add(middleExpressionValue);
                            middleExpressionValue.parent = myRoot;
                            ExpressionTreeNode rightExpressionValue = generateTree(expr,  tokensStarts,  tokensEnds,  mid2,  end);
                            myRoot.operands.add(rightExpressionValue);
                            rightExpressionValue.parent = myRoot;
                            String functionName = finalToken.matchString.substring(0, finalToken.matchString.indexOf("(")).trim();
                            
                            // if takes the type of the node built for its middle argument: a
                            // literal kind for a plain value, an operator's type when that
                            // argument is an expression.
                            if(functionName.equals("if")){
                                Token newToken = new Token();
                                newToken.treeRoot = myRoot;
                                newToken.end = finalToken.end;
                                newToken.start = finalToken.start;
                                newToken.type = middleExpressionValue.type;
                                int index = topTokens.indexOf(finalToken ); 
                                topTokens.remove(finalToken );
                                topTokens.add(index, newToken);
                                tokensStarts.remove(Integer.valueOf(finalToken.start ));
                                tokensEnds.remove(Integer.valueOf(finalToken.end ));
                                tokensStarts.put(Integer.valueOf(newToken.start ), newToken);
                                tokensEnds.put(Integer.valueOf(newToken.end), newToken);    
                                break;
                            }

                            break;
                        }
                        else{
                            myRoot = finalToken.treeRoot;
                            break;
                        }
                    // A comparator still in the list is skipped here and adds no node.
                    case QuestionLogic.TYPE_LOGICAL_COMPARATOR:
                        break;
                    }
                }
            }           
        return myRoot;
    }
    
    /**
     * Finds every token in expr, records each in both tables through replaceMatch, and returns a
     * map holding the two tables under the keys tokensStarts and tokensEnds. Pattern order
     * matters: quoted strings first, so their contents are never tokenized; paths before numbers
     * and math operators, so digits and slashes in a path stay part of it; brackets and calls
     * last, so they match only once everything inside them has been blanked.
     */
    public Hashtable<String, Hashtable<Integer, Token>> tokenizeExpression(String expr, Hashtable<Integer,Token> tokensStarts, Hashtable<Integer,Token> tokensEnds){
        // resultMap is cleared and refilled after each pattern and rebuilt from the two tables at
        // the end; only those final contents are returned.
        Hashtable<String, Hashtable<Integer, Token>> resultMap = new Hashtable<String, Hashtable<Integer, Token>>();
        // The buffer is edited in place. Each match is overwritten with spaces of the same length,
        // so the indices of text not yet matched stay where they were.
        StringBuffer expression = new StringBuffer(" " + expr + " " .replaceAll("\\s\\s+", " "));

        
        boolean found = true;
        //type == 0
        //match quoted string...
        ArrayList<int[]> ranges = new ArrayList<int[]>();
        // A quote, any run of non-quote characters and a closing quote; the match includes both
        // quotes, and a quote cannot appear inside.
        Pattern stringLiteral = Pattern.compile("'[^']*'");
        Matcher matcher = stringLiteral.matcher(expression);
        ranges.clear();
        while (matcher.find()){
            int[] res = new int[2];
            res[0] = matcher.start();
            res[1] = matcher.end();
            ranges.add(res);  
        }
        resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_STRING_LITERAL));
         
        //type == 1
        //match relational operator
        while(found){
            found = false;
            // Covers <, >, =, <=, >= and != each as one token; its text later picks the bucket in
            // generateTree.
            Pattern logicalOps = Pattern.compile("[^<>!=][<>!]*[<>=][^<>!=]");
            matcher = logicalOps.matcher(expression);
            ranges.clear();
            while (matcher.find()){
                int[] res = new int[2];
                res[0] = matcher.start() + 1;
                res[1] = matcher.end() - 1;
                ranges.add(res);
                found = true;
            }
            resultMap.clear();
            resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_LOGICAL_COMPARATOR));
        }
        
        //type == 2
        //functions with no params
        Pattern noParamFunction = Pattern.compile("[a-zA-Z]\\w*\\(\\)");
        // A name directly followed by an empty pair of brackets; the whole call, name included,
        // becomes one token.
        matcher = noParamFunction.matcher(expression);
        ranges.clear();
        while (matcher.find()){
            int[] res = new int[2];
            res[0] = matcher.start();
            res[1] = matcher.end();
            ranges.add(res); 
        }
        resultMap.clear();
        resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_NO_PARAMS_FUNCTION));
        
        
        
        //type == 4
        //xpath expressions
        Pattern xpathLiteral = Pattern.compile("\\/\\w+\\/\\w+");
        // A slash, word characters, a slash and word characters, such as /data/age; a longer path
        // gives its first two segments here and leaves the rest for later patterns. Matching
        // before numbers and math operators keeps the path's digits and slashes inside the path
        // token.
        matcher = xpathLiteral.matcher(expression);
        ranges.clear();
        while (matcher.find()){
            int[] res = new int[2];
            res[0] = matcher.start();
            res[1] = matcher.end();
            ranges.add(res);  
        }
        resultMap.clear();
        resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_XPATH_LITERAL));
        
        //type == 3
        //match numeric literals
        found = true;
        // Digits with optional dot-separated groups, with a non-digit on each side that is left
        // out of the range. Like the comparator loop, it repeats because neighbouring numbers
        // share a context character: in 1+2 the first pass takes 1 with + as right context, and 2
        // is found on the second pass after 1 is blanked. replaceMatch parses each match with
        // Double.valueOf, so a run such as 1.2.3 matches here and makes that call throw
        // NumberFormatException.
        while(found){
            found = false;
            Pattern numericLiteral = Pattern.compile("\\D\\d+(\\.\\d+)*\\D");
            matcher = numericLiteral.matcher(expression);
            ranges.clear();
            while (matcher.find()){
                int[] res = new int[2];
                res[0] = matcher.start() + 1;
                res[1] = matcher.end() - 1;
                ranges.add(res);
                found = true;
            }
            resultMap.clear();
            resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_DECIMAL_LITERAL));
        }
        
        //type == 5
        //match lone binary mathematical operators
        Pattern binMathOperator = Pattern.compile("[\\+\\-\\*\\/%]");
        // Each remaining +, -, *, / or % becomes a one-character token with no context needed;
        // slashes in paths and characters inside strings were blanked earlier, so they are not
        // taken. Whether a + or - is a sign is decided later in generateTree from its neighbours.
        matcher = binMathOperator.matcher(expression);
        ranges.clear();
        while (matcher.find()){
            int[] res = new int[2];
            res[0] = matcher.start();
            res[1] = matcher.end();
            ranges.add(res); 
        }
        resultMap.clear();
        resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_BINARY_MATH_OPERATOR));

        //type == 6
        //match and, or, mult, mod, div operators
        found = true;
        // and, or, mult, mod and div are taken only with a non-word character on each side, so a
        // word merely containing one, such as order, is left alone. The loop repeats because
        // neighbouring matches cannot share a context character.
        while(found){
            found = false;
            Pattern andOrOperator = Pattern.compile("\\W(and|or|mult|mod|div)\\W");
            matcher = andOrOperator.matcher(expression);
            ranges.clear();
            while (matcher.find()){
                int[] res = new int[2];
                res[0] = matcher.start() + 1;
                res[1] = matcher.end() - 1;
                ranges.add(res);
                found = true;
            }
            resultMap.clear();
            resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_WORD_OPERATOR));
        }

        // all types of parens
        found = true;
        // Brackets and calls are matched from the inside out: each pattern accepts only brackets
        // whose inside is spaces or commas, so a pass takes the innermost groups and blanks them,
        // and the next pass can see the groups around them. Example: not((1 + 2) = 3) has by now
        // become not((     )    ); the first pass takes the inner group, the second the not call,
        // and the third finds nothing.
        while (found) {
            found = false;
            // functions with 1 param
            Pattern uniParamFunction = Pattern.compile("[a-zA-Z]\\w*\\(\\s+\\)");
            // A name and brackets holding only spaces, at least one; a call with nothing at all
            // between its brackets was already taken as a no-argument call.
            matcher = uniParamFunction.matcher(expression);
            ranges.clear();
            while (matcher.find()) {
                int[] res = new int[2];
                res[0] = matcher.start();
                res[1] = matcher.end();
                ranges.add(res);
                found = true;
            }
            resultMap.clear();
            resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_UNI_PARAM_FUNCTION));
    
            // functions with 2 params
            Pattern biParamFunction = Pattern.compile("[a-zA-Z]\\w*\\(\\s*,\\s*\\)");
            // Exactly one comma between the brackets. Blanking has removed the commas of inner
            // calls, so this counts only the call's own arguments.
            matcher = biParamFunction.matcher(expression);
            ranges.clear();
            while (matcher.find()) {
                int[] res = new int[2];
                res[0] = matcher.start();
                res[1] = matcher.end();
                ranges.add(res);
                found = true;
            }
            resultMap.clear();
            resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_BI_PARAM_FUNCTION));
    
            // functions with 3 params
            Pattern triParamFunction = Pattern.compile("[a-zA-Z]\\w*\\(\\s*,\\s*,\\s*\\)");
            // Exactly two commas and only spaces between the brackets marks a three-argument call.
            matcher = triParamFunction.matcher(expression);
            ranges.clear();
            while (matcher.find()) {
                int[] res = new int[2];
                res[0] = matcher.start();
                res[1] = matcher.end();
                ranges.add(res);
                found = true;
            }
            resultMap.clear();
            resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_TRI_PARAMS_FUNCTION));
    
            // parens...
            Pattern parensFunction = Pattern.compile("\\W\\(\\s*\\)");
            // A bracket pair preceded by a non-word character, so a pair right after a name is
            // left to the call patterns; the + 1 starts the token at '(' rather than at that
            // preceding character.
            matcher = parensFunction.matcher(expression);
            ranges.clear();
            while (matcher.find()) {
                int[] res = new int[2];
                res[0] = matcher.start() + 1;
                res[1] = matcher.end();
                ranges.add(res);
                found = true;
            }
            resultMap.clear();
            resultMap.putAll(replaceMatch(ranges, expression, tokensStarts, tokensEnds, QuestionLogic.TYPE_PARENTHESIS));
        }

        resultMap.clear();
        // The map handed back holds the same two table objects the caller passed in, now filled.
        resultMap.put("tokensStarts", tokensStarts);
        resultMap.put("tokensEnds", tokensEnds);
        return resultMap;
    }
    
    /**
     * Turns each [start, end) range into a Token of the given type, registers it in both tables
     * and blanks that range in the buffer. Ranges are walked from last to first; since each
     * replacement has the same length as the text it replaces, the indices of the other ranges
     * stay valid.
     */
    private Hashtable<String, Hashtable<Integer, Token>> replaceMatch(ArrayList<int[]> ranges, 
                                        StringBuffer expression,
                                        Hashtable<Integer,Token> tokensStarts,
                                        Hashtable<Integer,Token> tokensEnds,    
                                        int type){
        Hashtable<String, Hashtable<Integer, Token>> resultMap = new Hashtable<String, Hashtable<Integer, Token>>();
        for(int i = ranges.size() - 1; i > -1; i--){
            Token token = new Token();
            token.start = ranges.get(i)[0];
            // end is stored inclusive: a match over [4, 7) gives start 4 and end 6, and
            // generateTree treats end as the last index inside the token.
            token.end = ranges.get(i)[1] - 1;
            // matchString is read before the range is blanked; for calls and brackets it already
            // has its inner text blanked by earlier matches.
            token.matchString = expression.substring(ranges.get(i)[0], ranges.get(i)[1]);
            token.type = type;
            tokensStarts.put(Integer.valueOf(token.start), token);
            tokensEnds.put(Integer.valueOf(token.end), token);
            // Blanking with spaces instead of deleting keeps the buffer length and every index
            // unchanged and stops later patterns from matching this text again; a bracket or call
            // around it then sees only spaces inside.
            char[] filler = new char[(ranges.get(i)[1] - ranges.get(i)[0])];
            Arrays.fill(filler, ' ');
            expression.replace(ranges.get(i)[0], ranges.get(i)[1], new String(filler));
            switch(type){
            case QuestionLogic.TYPE_STRING_LITERAL:
                // A string's value is its text with every quote removed and outer spaces trimmed,
                // so ' yes ' gives yes.
                token.value = token.matchString.replace("'", "").trim();
                break;
            case QuestionLogic.TYPE_DECIMAL_LITERAL:
                // A number's value is parsed from the trimmed text, so 12.5 gives the Double 12.5.
                token.value = Double.valueOf(token.matchString.trim());
                break;
            default:
                break;
            }
        }   
        // The map wraps the same two tables that were passed in.
        resultMap.put("tokensStarts", tokensStarts);
        resultMap.put("tokensEnds", tokensEnds);
        return resultMap;
    }
}
