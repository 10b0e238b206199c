/*
 * Adds three fields to Question: the answer, a preset filter and an attempt id. It is serialized
 * along with the inherited fields under its own serialVersionUID.
 */
package org.fenvatro.android.Objects;

import java.io.Serializable;

public class QuestionExtra extends Question implements Serializable{


    private static final long serialVersionUID = 1L;
   private String answer,preset_filter;
    private long attemID;
    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public long getAttemID() {
        return attemID;
    }
    public void setAttemID(long attemID) {
        this.attemID = attemID;
    }

    public String getPreset_filter() {
        return preset_filter;
    }

    /**
     * Does the same as setPreset_filter below; both write the preset_filter field.
     */
    public void setPresetFilter(String preset_filter) {
        this.preset_filter = preset_filter;
    }

    public void setPreset_filter(String preset_filter) {
        this.preset_filter = preset_filter;
    }
}
