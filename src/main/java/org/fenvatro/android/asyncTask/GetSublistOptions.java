/*
 * Loads the sub-records linked to one subform reference on a worker thread and shows them as a
 * checkable list in the given ListView. The constructor registers the task as the list's click
 * listener. Once onPostExecute has built a SubformListAdapter, each click toggles that row and
 * saves the answer through the adapter. With no records the adapter stays null and the empty-state
 * text is shown instead.
 */
package org.fenvatro.android.asyncTask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.adapters.SubformListAdapter;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.ListViewUtility;

public class GetSublistOptions extends AsyncTask<Long, Void, Void> implements AdapterView.OnItemClickListener
{
    Long subform_ref_Id;
    ArrayList<Attempt> lst;
    ListView sublist;
    private SubformListAdapter adapter;
    DBAdapter dbAdapter;
    Context Mcontext;
    SharedPreferences sharedPreferences;
    SaveControl app;
    String answer;
    long RecordID;
    String questionid;
    long formID;
    QuestionExtra q;
    TextView tv_empty;

    public GetSublistOptions(Context Mcontext, Long ref_Id, ListView sublist, long RecordID, String questionid,long formID,QuestionExtra q, TextView tv_empty)
    {
        this.Mcontext = Mcontext;

        dbAdapter = new DBAdapter(Mcontext);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Mcontext);
        app  = new SaveControl(Mcontext);
        this.subform_ref_Id = ref_Id;
        this.sublist = sublist;
        this.RecordID = RecordID;
        this.questionid = questionid;
        this.formID = formID;
        this.q = q;
        this.tv_empty = tv_empty;
        // Clicks that arrive before loading finishes find adapter null and are ignored.
        this.sublist.setOnItemClickListener(this);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Long... params)
    {
        // The parent record id comes from preferences, or 0 when none is stored.
        long parentSubformId = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID,0);
        lst = dbAdapter.getSubRecords(app.getUserName(), subform_ref_Id, false, parentSubformId);
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if(lst != null && lst.size() > 0){
            // The context passed in must be an Activity, or this cast throws.
            adapter = new SubformListAdapter((Activity)Mcontext, lst, RecordID, questionid, formID, q);
        } else {
            adapter = null;
        }

        ListViewUtility.setListViewHeightBasedOnChildren(sublist);

        if(adapter == null){
            // Nothing here hides the empty text again, so it stays visible on a later run of a new
            // task that finds records.
            tv_empty.setVisibility(View.VISIBLE);
        }

        sublist.setAdapter(adapter);
        // The height is measured again after setAdapter so that it reflects the new rows.
        ListViewUtility.setListViewHeightBasedOnChildren(sublist);

        super.onPostExecute(result);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
    {
        if(adapter != null){

            // toggleChecked also writes the answer to the database and redraws the list.
            adapter.getItem(pos);
            adapter.toggleChecked(pos);
        }
    }
}
