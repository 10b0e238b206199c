/*
 * Lists attempts for a subform in the same row layout as the review list. Rows are titled by the
 * attempt's time rather than its start time and show an answer preview read from the database on
 * each bind. Status text appears only for incomplete attempts.
 */
package org.fenvatro.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.R;

public class ReviewSubFormAdapter extends BaseAdapter {

	private final Activity mContext;
	private final ArrayList<Attempt> reviews;
	private DBAdapter mDB;


	private final LayoutInflater inflater;	


	public ReviewSubFormAdapter(Activity _context, ArrayList<Attempt> reviews){
		this.reviews = reviews;
		mContext= _context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mDB = new DBAdapter(_context);
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {		
		Attempt rc = getItem(position);
		if(v == null)
			v = inflater.inflate(R.layout.item_list_record, null);
		TextView tv_title = (TextView)v.findViewById(R.id.tv_title);
		TextView tv_answer = (TextView)v.findViewById(R.id.tv_answer);
		

		// Uses getTime, read as epoch milliseconds, for the title.
		tv_title.setText(Keys.format.format(new Date(rc.getTime())));  
		
		
		tv_answer.setVisibility(View.VISIBLE);

		TextView preview_answers = (TextView)v.findViewById(R.id.preview_answers);
		preview_answers.setVisibility(View.VISIBLE);
		// One database preview query runs per bind, keyed by user, form and attempt ID.
		preview_answers.setText(mDB.getAnswersPreview(rc.userID,rc.formID,rc.ID));

		// Completed attempts get an empty status text so a recycled row does not keep "incomplete"
		// from another attempt; no sent or unsent status is shown here.
		if(!rc.isCompleted()){
			tv_answer.setText(R.string.incomplete_data);
		}else{
			tv_answer.setText("");
		}
		return v;
	}

	@Override
	public int getCount() {
		return reviews.size();
	}

	@Override
	public Attempt getItem(int position) {
		return reviews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
}
