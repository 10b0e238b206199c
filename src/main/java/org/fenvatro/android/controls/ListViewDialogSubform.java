/*
 * A dialog shows one subform question's options and records a pick as that question's answer.
 * Options, values and filters are parallel arrays split from strings joined by "#!&#", so index i
 * in each describes the same choice. For a cascading question, only options whose filter equals
 * the preset filter of the previous dropdown are shown. That preset filter is read from the
 * adapter item at the earlier position in dropPositions. A click stores the chosen value as the
 * answer and preset filter, updates the spinner view's title and reports the question to the
 * adapter.
 */
package org.fenvatro.android.controls;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.R;
import org.fenvatro.android.adapters.AnswerPageSubAdapter;

public class ListViewDialogSubform
        extends Dialog
        implements AdapterView.OnItemClickListener {
    private LayoutInflater li;
    private ListView lstV;
    private final AnswerPageSubAdapter context;
    private QuestionExtra question;
    private View spinerView;
    private String[] filters;
    private String[] options;
    String filtered_options = "";
    LastStatusSaveControl statusSaveControl;
    String preset_filter;
    String[] presetFilters;
    String[] new_options;
    ArrayList<Integer> dropPositions;
    int currentPosition;

    /**
     * dropPositions holds the adapter positions of the subform's dropdown questions in order, and
     * pos is this question's own adapter position.
     */
    public ListViewDialogSubform(AnswerPageSubAdapter context, QuestionExtra value, View spnv, ArrayList<Integer> dropPositions, int pos) {
        super(context.getContext());
        this.context = context;
        question = value;
        spinerView = spnv;
        this.dropPositions = dropPositions;
        this.currentPosition = pos;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusSaveControl = new LastStatusSaveControl(this.context.getContext());
        // init must run first, because PopulateDropDowns binds adapters to the list view it
        // creates.
        setContentView(init());
        PopulateDropDowns();
    }

    private void PopulateDropDowns() {
        options = question.getOption().split("#!&#");                                           //split all possible choices by delimiter, put into options[]
        try {
            // This is kept in a try so that a failing filter read does not stop the options from
            // being shown.
            filters = question.getFilter().split("#!&#");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(question.isCascading()) {                                                            //check if the question is cascading
            options = question.getOption().split("#!&#");
            filters = question.getFilter().split("#!&#");
            if(dropPositions != null && dropPositions.size() > 0){                              //if there are dropdown menus in the current subform question
                // For example, with dropPositions [2, 5, 7] and pos 5, the index is 1. The preset
                // filter is then taken from the adapter item at 2.
                int currentRadio = dropPositions.indexOf(currentPosition);                      //check which relative dropdown position the current radio group is in
                if( currentRadio != 0) {                                                        //if it isn't at the first dropdown position, check the preset_filter info of the previous dropdown menu
                    int prevDrop = dropPositions.get(currentRadio-1);
                    preset_filter = context.getItem(prevDrop).getPreset_filter();               //get the preset_filters of the previous cascading dropdown
                }
            }

            // With filters [A, B, A], options [x, y, z] and preset filter A, the joined text is
            // "x#!&#z#!&#". Splitting it gives [x, z], because split drops trailing empty strings.
            // The adapter is replaced on each match, so the last one shows every match so far.
            if ( preset_filter != null && preset_filter.length() > 0) {                         //if there is a preset_filter, filter options based on the current preset_filters
                for(int i = 0; i < filters.length; i++) {
                    if(preset_filter.equals(filters[i])) {
                        filtered_options += options[i]+"#!&#";                                  //re-join all options with an exact preset_filter match
                        new_options = filtered_options.split("#!&#");
                        if ( new_options != null && new_options.length > 0) {
                            lstV.setAdapter( new ArrayAdapter<String>(context.getContext(),
                                    android.R.layout.simple_dropdown_item_1line ,new_options ));
                        }
                    }
                }
            } else if (options != null && options.length > 0) {                                 //the first cascading dropdown has no preset_filter: all options
                lstV.setAdapter(new ArrayAdapter<String>(context.getContext(),
                        android.R.layout.simple_dropdown_item_1line, options));
            }
        } else {
            if (options != null && options.length > 0) {
                lstV.setAdapter(new ArrayAdapter<String>(context.getContext(),
                        android.R.layout.simple_dropdown_item_1line, options));
            }

        }


    }
    private View init() {
        li = (LayoutInflater) this.context.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.layout_listview, null);

        lstV = (ListView) v.findViewById(R.id.lst_view);
        lstV.setOnItemClickListener(this);
        setTitle(question.getHint());
        return v;
    }


    @Override
    public void onItemClick(AdapterView<?> adv, View arg1, int p, long arg3) {
        // The clicked text is matched to its option by equality, and the value at the same index
        // becomes the answer.
        String answer = adv.getItemAtPosition(p).toString();
        presetFilters = new String[]{answer};

        String[] options = question.getOption().split("#!&#");
        String[] values = question.getValue().split("#!&#");
        try {
            filters = question.getFilter().split("#!&#");
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < options.length; i++) {
            if (answer.equals(options[i])) {
                // An option with no value at its index is skipped and leaves the answer unchanged.
                if (values == null || values.length <= i) {
                    continue;
                }
                question.setAnswer(values[i]);
                // The value is stored as the preset filter so that the next cascading dropdown can
                // narrow its options by it in PopulateDropDowns.
                question.setPreset_filter(values[i]);
                if(question.isCascading()) {
                    question.getFilter().split("#!&#");
                    PopulateDropDowns();
                }
            }
        }

        // The spinner view is optional. Without it, only the question is updated.
        if (spinerView != null) {
            TextView tv = (TextView) spinerView.findViewById(R.id.tv_title);
            tv.setText(answer);
        }
        // The adapter is told about the new answer before the dialog closes.
        context.updateAttempt(question);
        dismiss();
    }


}
