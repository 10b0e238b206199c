/*
 * Asks the user to confirm a delete and, on confirm, removes the record on a background thread
 * through DBAdapter, then shows a toast and restarts the hosting activity. isSubform chooses the
 * table: "NO" deletes a main record through deleteAttempt, and any other value deletes a sub
 * record together with its answers. mContext must be an Activity, since onPostExecute casts it.
 */
package org.fenvatro.android.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.fenvatro.android.R;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.views.ShowToastNotification;

public class DeleteRecordDialog {

    public static  String result;
    private long record_id;
    private Context mContext;
    DBAdapter Db;
    String isSubform;
    ShowToastNotification showToast;
    Delete del;

    public DeleteRecordDialog(Context context, long id,String isSubform){
        mContext = context;
        record_id = id;
        Db = new DBAdapter(context);
        showToast = new ShowToastNotification(context);
        this.isSubform = isSubform;
    }
    /**
     * Shows the dialog and returns at once with the static result field as it stands then; the
     * user's choice arrives later through the button listeners.
     */
    public String DialogCreate() {
       AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
       builder.setMessage(R.string.del_message)
             .setPositiveButton(R.string.del__opt_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  
                  DeleteData();

                }

                
             })
             .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                   // Cancel closes the dialog without touching the database.
                   dialog.cancel();
                }
                
             });  
       AlertDialog dialog =builder.create();
       dialog.show();

       return result;
    }
    
    private void DeleteData(){
       // Cancels any earlier task still held in del before starting another.
       if(del!=null){
          del.cancel(true);
       }
       del = new Delete();
       // the delete runs in the background; onPostExecute refreshes the screen
       del.execute();
    }

    public class Delete extends AsyncTask<Void, Void, Boolean> {

       @Override
       protected Boolean doInBackground(Void... params) {
          // a subform record goes with its answers, as on discard
          if (!isSubform.equals("NO")) Db.deleteAnswer(record_id);
          // isSubform must not be null, since equals is called on it; the Boolean comes straight
          // from DBAdapter.
          return  isSubform.equals("NO")? Db.deleteAttempt(record_id):Db.deleteSubAttempt(record_id);
       }

       @Override
       protected void onPostExecute(Boolean result) {
          // On a false result nothing is shown and the screen is left as it is.
          if (result) {
              showToast.ShowDeleteMessage(mContext.getString(R.string.del__opt_msg));
              // restart the current activity to refresh the list
              ((Activity) mContext).finish();
              // Finishing and then starting the same intent rebuilds the screen from fresh data.
              mContext.startActivity(((Activity) mContext).getIntent());
          }
          
          super.onPostExecute(result);
       }
       
    }


}
