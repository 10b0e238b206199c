/*
 * Rewrites an XLSForm relevant expression as an infix boolean string by scanning it one character
 * at a time into a StringBuilder. A question reference that starts with '/' is replaced by the
 * quoted answer of the question whose nodeset matches it. Calls to selected(...) and isblank(...)
 * become true or false. The words and, or and not become &, | and !, and quoted literals and all
 * other characters are copied unchanged. A reference whose question is not in lst becomes null.
 * All lookups go through findQuestionByNodeSet over lst, which setLst can replace between calls.
 */
package org.fenvatro.android.controls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;

/**
 * Convert relevant in xlsform into an infix boolean expression
 */

public class RelevantConvertTool {
    /**
     * Questions searched by nodeset; when this is null, every reference resolves to null.
     */
    private ArrayList<QuestionExtra> lst;

    public RelevantConvertTool(ArrayList<QuestionExtra> lst){
        this.lst = lst;
    }

    // get list question
    public ArrayList<QuestionExtra> getLst(){
        return lst;
    }

    // set list question
    public void setLst(ArrayList<QuestionExtra> lst){
        this.lst = lst;
    }

    /**
     * Replace question references and functions with their values and
     * logical words with operators
     */
    public String questionToInfix(String value){
        // Shared by the reference, selected and isblank branches; each branch resets it before it
        // reads an ID.
        String sltQuestionID = "";
        StringBuilder bui = new StringBuilder();
        int i=0;

        while(i < value.length()){

            // slt question relevant
            switch (value.charAt(i)){
                // A reference runs from '/' to the next space or the end of the string. For
                // example, with age answered 25, "/age >= '18'" looks up "/age", emits "'25'", and
                // the rest then comes out as "'25' >= '18'".
                case '/': {
                    sltQuestionID = "";
                    while (i < value.length() && value.charAt(i) != ' '){
                        sltQuestionID += value.charAt(i);
                        i ++;
                    }
                    QuestionExtra sltQ = findQuestionByNodeSet(sltQuestionID.trim());
                    if(sltQ != null){
                        // have answer
                        if(sltQ.getAnswer() != null && sltQ.getAnswer().length() > 0){
                            // if type is drop down list
                            if(Question.TYPE_DROPDOWN.equals(sltQ.getType())){
                                // The question's value holds its options joined by '#'. If the
                                // answer equals one of the options, that option is quoted;
                                // otherwise the raw answer is quoted.
                                String[] values = sltQ.getValue().split("#");
                                String sltAnswer = null;
                                for(int j=0; j<values.length;j++){
                                    if(sltQ.getAnswer().equals(values[j])){
                                        sltAnswer = values[j];
                                        break;
                                    }
                                }
                                if(sltAnswer != null){
                                    bui.append("'" +sltAnswer +"'");
                                }else{
                                    bui.append("'" + sltQ.getAnswer() +"'");
                                }
                            }else{
                                bui.append("'" + sltQ.getAnswer() +"'");
                            }
                        }else{
                            // no answer
                            bui.append("false");
                        }
                    }else{
                        // can't found slt question
                        bui.append("null");
                    }
                    break;
                }

                // a quoted literal passes through unchanged
                case '\'': {
                    // indexOf returns -1 when there is no closing quote, and adding 1 turns that
                    // into 0, so the literal runs to the end of the string. For example, "'a' and"
                    // at i=0 gives end 3 and copies "'a'".
                    int end = value.indexOf('\'', i + 1) + 1;
                    end = end == 0 ? value.length() : end;
                    bui.append(value, i, end);
                    i = end;
                    break;
                }

                // slt function
                default:
                    // selected(/q, 'v') becomes true only when v is one of q's '#'-joined options
                    // and is also among q's stored answers; otherwise it becomes false.
                    if(value.charAt(i) == 's'
                            && value.charAt(i + 1) == 'e'
                            && value.charAt(i + 2) == 'l'
                            && value.charAt(i + 3) == 'e'
                            && value.charAt(i + 4) == 'c'
                            && value.charAt(i + 5) == 't'
                            && value.charAt(i + 6) == 'e'
                            && value.charAt(i + 7) == 'd'
                            && value.charAt(i +8) == '('){
                        // This leaves i on '(', and the scan then moves forward to the '/' that
                        // starts the question ID.
                        i += 8;
                        // find / character
                        while (value.charAt(i) != '/'){
                            i++;
                        }
                        sltQuestionID = "";
                        String sltAnswer = "";

                        // read question id
                        while (value.charAt(i) != ','){
                            sltQuestionID += value.charAt(i);
                            i += 1;
                        }

                        // tìm đến lúc gặp ca dau '
                        while (value.charAt(i) != '\''){
                            i++;
                        }
                        i ++;

                        // slt answer
                        while (value.charAt(i) != '\''){
                            sltAnswer += value.charAt(i);
                            i ++;
                        }

                        // tiếp tục tìm ')'
                        while (value.charAt(i) != ')'){
                            i++;
                        }

                        QuestionExtra sltQ = findQuestionByNodeSet(sltQuestionID.trim());
                        if(sltQ != null){
                            if(sltQ.getAnswer() != null
                                    && sltQ.getAnswer().length() > 0
                                    && sltAnswer.length() > 0){

                                // Worked case: the value is "apple#pear" and the answer is
                                // "apple#!&#pear". "pear" is an option and a stored part, so the
                                // result is true. "plum" is not an option, so realAnswer stays
                                // null and the result is false.
                                String[] values = sltQ.getValue().split("#");
                                String realAnswer = null;
                                for(int j=0; j<values.length;j++){        // dropdownlist question
                                    if(sltAnswer.equals(values[j])){
                                        realAnswer = values[j];
                                        break;
                                    }
                                }

                                // A multi-select answer is stored joined by "#!&#": a value is
                                // selected when it is one of the parts.
                                if(realAnswer != null && Arrays.asList(sltQ.getAnswer().split("#!&#")).contains(realAnswer)){
                                    bui.append("true");
                                }else{
                                    bui.append("false");
                                }
                            }else{
                                // slt dont have answer
                                bui.append("false");
                            }
                        }else{
                            // can't find slt question by question id
                            bui.append("null");
                        }
                        // Steps past ')'; the loop goes on with the next character, also when
                        // selected(...) ends the expression.
                        i ++;
                    }

                    // slt function: isblank(/Vaccinationrecordavailable,'')
                    else if(value.charAt(i) == 'i'
                            && value.charAt(i + 1) == 's'
                            && value.charAt(i + 2) == 'b'
                            && value.charAt(i + 3) == 'l'
                            && value.charAt(i +4) == 'a'
                            && value.charAt(i + 5) == 'n'
                            && value.charAt(i + 6) == 'k'
                            && value.charAt(i + 7) == '('){
                        // This leaves i on '('. The ID stops at a comma or at ')', so both
                        // isblank(/q) and isblank(/q,'') are read.
                        i += 7;
                        // tìm đến lúc gặp /
                        while (i < value.length() && value.charAt(i) != '/'){
                            i ++;
                        }

                        // slt question
                        sltQuestionID = "";
                        while (i< value.length() && value.charAt(i) != ',' && value.charAt(i) != ')'){
                            sltQuestionID += value.charAt(i);
                            i ++;
                        }

                        // past a second argument ('') to the closing parenthesis
                        while (i < value.length() && value.charAt(i) != ')'){
                            i ++;
                        }

                        // blank answer gives true, otherwise false
                        QuestionExtra sltQ = findQuestionByNodeSet(sltQuestionID.trim());
                        if(sltQ != null){
                            if(sltQ.getAnswer() != null
                                    && sltQ.getAnswer().length() > 0){
                                bui.append("false");
                            }else{
                                bui.append("true");
                            }
                        }else{
                            // can't found slt question by question id
                            bui.append("null");
                        }
                        // Steps past ')'; when the closing parenthesis is missing, i is already at
                        // the end and the outer loop stops.
                        i++;
                    }else if(Character.toLowerCase(value.charAt(i)) == 'a'
                            && value.charAt(i + 1) == 'n'
                            && value.charAt(i + 2) == 'd'){
                        // Only the first letter is compared case-insensitively, so "And" becomes
                        // "&" while "AND" is copied letter by letter.
                        bui.append("&");
                        i += 3;
                    }else if(Character.toLowerCase(value.charAt(i)) == 'o'
                            && value.charAt(i + 1) == 'r'){
                        bui.append("|");
                        i += 2;
                    }else if(Character.toLowerCase(value.charAt(i)) == 'n'
                            && value.charAt(i + 1) == 'o'
                            && value.charAt(i + 2) == 't'){
                        bui.append("!");
                        i += 3;
                    }else{
                        // Spaces, parentheses, digits and comparison signs such as = or > are
                        // copied as they are.
                        bui.append(value.charAt(i));
                        i++;
                    }
                    break;
            }
        }
        return bui.toString();
    }

    /**
     * find question by question id
     */
    private QuestionExtra findQuestionByNodeSet(String value){
        // A linear search that returns the first item whose nodeset equals the ID exactly, so with
        // duplicate nodesets the earlier question wins; items with a null nodeset are skipped.
        if(lst != null){
            Iterator<QuestionExtra> iterator = lst.iterator();
            while(iterator.hasNext()){
                QuestionExtra item = iterator.next();
                if(item.getNodeset() != null && item.getNodeset().equals(value)){
                    return item;
                }
            }
        }
        return null;
    }
}
