/*
 * Lists the attempts of a form for review. Each row shows the attempt's start time formatted with
 * Keys.format, a status line and a preview of its answers. The preview is read from the database
 * each time the row is bound.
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

public class ReviewAdapter extends BaseAdapter {

	private final Activity mContext;
	private ArrayList<Attempt> reviews;
	private DBAdapter mDB;


	private final LayoutInflater inflater;	
	
	public ReviewAdapter(Activity _context, ArrayList<Attempt> reviews){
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



		// The title is the start time of the attempt, read as epoch milliseconds.
		tv_title.setText(Keys.format.format(new Date(rc.getStartRecordTime())));
		// The incomplete state takes precedence. Completed attempts show sent only when the upload
		// value is "fenvatro_yes".
		if(!rc.isCompleted()){
			tv_answer.setText(R.string.incomplete_data);
		}else{
			if(rc.getUpload().equals("fenvatro_yes")){
				tv_answer.setText(R.string.data_sent);
			}else{
				tv_answer.setText(R.string.data_not_sent);
			}
		}

		TextView preview_answers = (TextView)v.findViewById(R.id.preview_answers);
		preview_answers.setVisibility(View.VISIBLE);
		// Queries the database on every bind, by user, form and attempt ID, so each row scrolled
		// into view runs one preview query.
		preview_answers.setText(mDB.getAnswersPreview(rc.userID,rc.formID,rc.ID));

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
	
	/**
	 * Changes no data and only makes the list redraw; removal from the list must already have been
	 * made by whoever holds it for rows to disappear.
	 */
	public void doDelete(){		
		notifyDataSetChanged();
	}
}
