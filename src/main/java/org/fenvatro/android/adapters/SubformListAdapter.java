/*
 * Shows sub-records as checkable rows and keeps one question's multi-select answer in step with
 * them. The constructor seeds a position-to-checked map from the saved answer, which is a
 * '#'-separated list of record ids. A row click goes through toggleChecked. That method flips one
 * entry, and WriteAnswer rebuilds the whole answer from every checked position, sets it on the
 * question, saves it to the database and triggers a redraw. getView then draws each row from its
 * attempt and the map.
 */
package org.fenvatro.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.R;

public class SubformListAdapter extends BaseAdapter 
{

	private final LayoutInflater inflater;
	private final Activity mContext;
	private SharedPreferences sharedPreferences;
	/**
	 * Check state by list position. Both scan loops run i from 0 to size-1 and unbox each value,
	 * so the keys must stay contiguous from 0 and must never map to null.
	 */
	private HashMap<Integer, Boolean> myChecked = new HashMap<Integer, Boolean>();
	private final ArrayList<Attempt> reviews;
	Attempt rc;
	ViewHolderItems viewholder;
	private DBAdapter dbAdapter;
	long RecordID;
	String questionid;
	long formID;
	QuestionExtra q;
	
	public String ANSWER;
	
	
	 public SubformListAdapter(Activity _context, ArrayList<Attempt> con_, long RecordID, String questionid,long formID,QuestionExtra q) 
	 {
		this.reviews = con_;
		this.mContext = _context;
		this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dbAdapter = new DBAdapter(_context);
		this.RecordID = RecordID;
		this.questionid = questionid;
		this.formID = formID;
		this.q = q;
		
		// Seed every position from the saved answer; the loops below iterate 0..size-1 and unbox
		// the values directly.
		for (int i = 0; i < con_.size(); i++) 
		{
			// Example: answer '12#5' becomes '#12#5#'. Record 5 tests '#5#' and is checked; record
			// 1 tests '#1#' and is not, because the delimiters stop it matching inside 12.
			myChecked.put(i, ("#" + q.getAnswer() + "#").contains("#" + con_.get(i).getRecord_id() + "#"));
		}
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
	 }


	    /**
	     * Flips the check state at position, writes the new answer and redraws.
	     */
	    public void toggleChecked(int position) 
	    {
	    	 if( myChecked.get(position)){
	   		  
	   		  myChecked.put(position, false);
	   		  
	   		 }else{
				 
			  myChecked.put(position, true);
				 
			}
	    	WriteAnswer(RecordID,q.getID(),formID,sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, -1));
	    	notifyDataSetChanged();
	      
	    }
	    // Get the selected positions in List
	    public List<Integer> getCheckedItemPositions() {
	        
	        List<Integer> checkedItemPositions = new ArrayList<Integer>();
	        
	         for(int i = 0; i < myChecked.size(); i++) {
	             if(myChecked.get(i)) {
	                 checkedItemPositions.add(i);
	             }
	         }
	         return checkedItemPositions;
	    }
	    
	    /**
	     * Maps each checked position to its attempt's record id, keeping position order;
	     * WriteAnswer builds the answer from this list.
	     */
	    public List<Long> getCheckedItems(int pos) {
	        
	        List<Long> checkedItems = new ArrayList<Long>();
	        
	         for(int i = 0; i < myChecked.size(); i++) {
	             if(myChecked.get(i)) {
	            	 Attempt rc = getItem(i);
	                 checkedItems.add(rc.getRecord_id());
	                 
	             }
	         }
	         
	         return checkedItems;
	    }
	   
	    
	    
	 @Override
	    public View getView(final int position, View convertView, ViewGroup parent) 
	 {
	        // rc and viewholder are fields, so they hold the row being drawn only for the length
	        // of this call.
	        rc = getItem(position);   
	     
	        // A recycled row already carries its holder in its tag, so the child lookups run once
	        // per inflated view.
	        if (convertView == null) {    
	        	viewholder = new ViewHolderItems();
	        	
	            convertView = inflater.inflate(R.layout.subform_list_records, null);
	            viewholder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
	            viewholder.preview_answers = (CheckedTextView)convertView.findViewById(R.id.text1);
	            viewholder.record_id = (TextView)convertView.findViewById(R.id.tv_record_id);
	            
	            convertView.setTag(viewholder);
	        } else {
	            viewholder = (ViewHolderItems)convertView.getTag();
	        }
	        
	        viewholder.tv_title.setText(Keys.format.format(new Date(rc.getTime())));
	        
	        viewholder.preview_answers.setVisibility(View.VISIBLE);
	        viewholder.preview_answers.setText(dbAdapter.getAnswersPreview(rc.userID,rc.formID,rc.ID));
	        
	        // This is null only for a position past those seeded in the constructor, which happens
	        // if the shared attempt list grows afterwards.
	        Boolean checked = myChecked.get(position);
	        	        
	         if(checked != null){
	             viewholder.preview_answers.setChecked(checked);
	             
	             // Each draw of a checked row rebuilds and saves the answer, so scrolling past
	             // checked rows writes to the database every time.
	             if(viewholder.preview_answers.isChecked())
	             {
	            	 ANSWER = WriteAnswer(RecordID,q.getID(),formID,sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, -1));
	            	 viewholder.record_id.setText(ANSWER);
	            	        	             
	             }
	        }
	         
	         // String.split drops trailing empty strings, so '#12#5#' gives ['', '12', '5']; the
	         // leading empty string matches no record id.
	         String options[] = q.getAnswer().split("#");
	         Log.d("Sublist", "sublist:" +
	         		"options:" +
	         		""+q.getAnswer());
	         
	         if(options != null && options.length > 0){
	        	 
	        	 for(int k = 0; k < options.length; k++){
	        		 
	        		 // a whole id: id 1 does not match an option "12"
	        		 if(options[k].equals(String.valueOf(rc.record_id))){
	        			 
	        			 // A toggle rewrites the answer, so a row toggled off is no longer in it.
	        			 viewholder.preview_answers.setChecked(true);
	        			 
	        		 }
	        		 
	        		 
	        	 }
	        	 
	         }
	         
	        return convertView;   
	    }

	 /**
	  * Example: checked ids 12 and 5 give '#12#5#', and no checked rows give '#'. The answer is
	  * set on the question before saving, so the next getView reads the new value.
	  */
	 public String WriteAnswer(long recordId,String qId, long formId, long parentRecordId) 
	 {

		List<Integer> selected = getCheckedItemPositions();
		List<Long> checked = new ArrayList<Long>();
		String answ = "#";
		int i = 0;

		for (Integer integer : selected) {
			checked = getCheckedItems(i);
		}

		// Answer format: "#id1#id2#...#"
		for (int j = 0; j < checked.size(); j++) {

			if (j == checked.size() - 1)
				answ += String.valueOf(checked.get(j)) + "#";
			else
				answ += String.valueOf(checked.get(j)) + "#";
		}
		q.setAnswer(answ);
		SaveToDB(recordId, qId, answ, formId, parentRecordId);
		return answ;
	}
	
	 /**
	  * Hands the answer to DBAdapter.createAnswer, keyed by record, question, form and parent
	  * record.
	  */
	 public void SaveToDB(long RecordId,String questionid, String answ, long formid, long parentRecordId )
	 {
			
			dbAdapter.createAnswer(RecordId,questionid,answ,formid,parentRecordId,"");
			
	}

	    @Override
	   public int getCount() 
	    {
	        return reviews.size();
	    }

	    @Override
	    public Attempt getItem(int position) 
	    {
	        return reviews.get(position);
	    }
	    
	    @Override
	    public long getItemId(int position) 
	    {
	    	return 0;
	    }
	    	    
	    
		/**
		 * Cached child views of one inflated row, stored as the row's tag.
		 */
		static class ViewHolderItems 
		{
			TextView tv_title;
			TextView tv_answer;
			CheckedTextView preview_answers;
			TextView  record_id;
			
		}
		
		
}
