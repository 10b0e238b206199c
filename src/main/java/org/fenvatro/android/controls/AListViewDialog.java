/*
 * Shows a question's options as a tappable list in a dialog and writes the value of the picked
 * option back as the question's answer. onCreate must build the list view through init before
 * PopulateDropDowns runs, because PopulateDropDowns sets its adapter on lstV. For a cascading
 * question, the list holds only the options whose filter equals the preset filter of the previous
 * dropdown in dropPositions. A tap maps the chosen label to the value at the same index, saves it
 * as both answer and preset filter, shows the label in spinerView, passes the question to the
 * adapter through updateAttempt and closes the dialog.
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
import org.fenvatro.android.adapters.AnswerPageAdapter;

public class AListViewDialog extends Dialog implements
	AdapterView.OnItemClickListener {

private QuestionExtra question;
private AnswerPageAdapter context;
private LayoutInflater li;
private ListView lstV;
private View spinerView;
LastStatusSaveControl statusSaveControl;
private String []options;
ArrayList<Integer> dropPositions;
int currentPosition;
String preset_filter;
String []presetFilters;
private String[] filters;
String[] new_options;
String filtered_options = "";


/**
 * dropPositions holds adapter positions that are searched for pos; the entry just before pos names
 * the question whose preset filter narrows this one.
 */
public AListViewDialog(AnswerPageAdapter context, QuestionExtra question,View spnv,ArrayList<Integer> dropPositions,int pos) {
	super(context.getContext());
	this.context = context;
	this.question = question;
	this.spinerView = spnv;
	this.dropPositions =dropPositions;
	this.currentPosition =pos;
	
}
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	statusSaveControl = new LastStatusSaveControl(context.getContext());
	setContentView(init());
	PopulateDropDowns();

}

private void PopulateDropDowns(){
	// Options and filters are parallel arrays split on the same separator, so filter i belongs to
	// option i; if reading the filters throws, filters keeps its earlier value.
	options = question.getOption().split("#!&#");
	try {
		filters = question.getFilter().split("#!&#");
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	if (question.isCascading()) {
			options = question.getOption().split("#!&#");
			filters = question.getFilter().split("#!&#");
			
			// the preset filter comes from the previous dropdown in the cascade
			if(dropPositions !=null && (dropPositions.size()>0)){
			int currentRadio = dropPositions.indexOf(currentPosition);
			// Index 0 means this dropdown is first in the cascade, so no preset filter is looked
			// up.
			if (currentRadio != 0) {
				int prevDrop = dropPositions.get(currentRadio - 1);
				preset_filter = context.getItem(prevDrop).getPreset_filter();
			}
			}
			
			// With no preset filter the list gets no adapter and stays empty; for example filters
			// [A, B, A], options [x, y, z] and preset A build "x#!&#z#!&#", which split turns into
			// [x, z], since String.split drops trailing empty strings.
			if (preset_filter != null && preset_filter.length() > 0) {

				for (int i = 0; i < filters.length; i++) {
					if (preset_filter.equals(filters[i])) {

						filtered_options = filtered_options + options[i] + "#!&#";
						new_options = filtered_options.split("#!&#");
						if(new_options != null){
							if(new_options.length>0){
								// The adapter is replaced on every match, so the one left after
								// the loop holds all matched options.
								lstV.setAdapter(new ArrayAdapter<String>(context.getContext(),
										android.R.layout.simple_dropdown_item_1line, new_options));
							}
						}
					}
				}
				
				
			}
			
			
	}else{
			if (options != null) {
				if(options.length>0){
					lstV.setAdapter(new ArrayAdapter<String>(context.getContext(),
						android.R.layout.simple_dropdown_item_1line, options));
					}
			}	
	}

	
}
private View init() {

	li = (LayoutInflater) context.getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
	View v = li.inflate(R.layout.layout_listview, null);

	lstV = (ListView) v.findViewById(R.id.lst_view);
	
	lstV.setOnItemClickListener(this);
	
	this.setTitle(question.getHint());
	return v;
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
	
	// The shown label is matched back to options by text, not by position in the list.
	String answer = parent.getItemAtPosition(position).toString();
	
	presetFilters = new String[] { answer };
	
	String []options = question.getOption().split("#!&#");
	String []values = question.getValue().split("#!&#");
	try {
		filters = question.getFilter().split("#!&#");
	} catch (Exception e) {
		e.printStackTrace();
	}
	// If a label appears more than once, each match overwrites the answer and the last wins; for
	// options [Red, Blue] and values [r, b], tapping Blue stores b.
	for (int i = 0; i < options.length; i++) {
		if(answer.equals(options[i])){
			if(values != null){
				// When values is shorter than options, the answer is left unchanged.
				if(values.length>i){
					question.setAnswer(values[i]);
					question.setPreset_filter(values[i]);
					
					if(question.isCascading()){
						
						PopulateDropDowns();	

					}
					
				}
			}
		}
	}
	
	// spinerView may be null, in which case only the question is updated.
	if (spinerView != null) {
		
		TextView tv = (TextView) spinerView.findViewById(R.id.tv_title);
		tv.setText(answer);
	}

	// The question is handed on even when no option matched the label.
	context.updateAttempt(question);

	dismiss();
}
}
