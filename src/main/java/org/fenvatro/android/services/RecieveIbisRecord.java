/*
 * Receives a broadcast about a new record, shows a toast and passes the intent's "TCN" string
 * extra to the MainActivity stored through setMainActivity. If no activity has been stored, or the
 * call throws, the exception is caught and an error toast is shown.
 */
package org.fenvatro.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.fenvatro.android.MainActivity;

public class RecieveIbisRecord extends BroadcastReceiver {

    /**
     * Static, so it holds whatever activity was stored last, across receiver instances.
     */
    static MainActivity mainActivity = null;

    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            Toast.makeText(context, "New Ibis Record:", Toast.LENGTH_LONG)
                    .show();
            String file = intent.getStringExtra("TCN");

            mainActivity.startReadfileTask(file);

        } catch (Exception e) {
            Toast.makeText(context, "An Error Occured", Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();

        }
    }

}
