/*
 * Starts and stops UploadService and listens for its local ACTION_RELOAD_FORM broadcast. The
 * constructor registers the receiver. On the first matching broadcast it calls onReloadForm, which
 * is empty here, and then unregisters. Each manager therefore handles only one reload broadcast.
 */
package org.fenvatro.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class UploadManager {

    private final Context context;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UploadService.ACTION_RELOAD_FORM)) {
                onReloadForm();
                // Unregisters inside the receiver, so later reload broadcasts reach this manager
                // only if a new one is built.
                shutDown();
            }
        }
    };

    public UploadManager(Context c) {
        context = c;
        IntentFilter filter = new IntentFilter(UploadService.ACTION_RELOAD_FORM);
        LocalBroadcastManager.getInstance(context).registerReceiver(
                broadcastReceiver, filter);
    }

    public void shutDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    public void onReloadForm() {

    }

    public void upload() {
        context.startService(new Intent(context, UploadService.class));
    }

    public void stopUpload() {
        context.stopService(new Intent(context, UploadService.class));
    }

}
