/*
 * Posts a status-bar notification with the upload icon and an empty title; tapping it opens
 * DetailQuestionActivity.
 */
package org.fenvatro.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class UploadNotificationManager {

	/**
	 * Kept from construction and used for the intent, the builder and the notification service.
	 */
	Context context;

	
	public UploadNotificationManager(Context context) {
		super();
		this.context = context;
	}

	public void ShowUploadNotification()
	{
		long when = System.currentTimeMillis();
	  
		Intent notificationIntent = new Intent(context, DetailQuestionActivity.class);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		// The same time-derived value serves as the PendingIntent request code here and as the
		// notification id below.
		PendingIntent intent = PendingIntent.getActivity(context, (int) when / 1000, notificationIntent, 0);

		notificationBuilder.setSmallIcon(android.R.drawable.ic_menu_upload).setContentTitle("").setContentIntent(intent);
		Notification notification = notificationBuilder.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) when / 1000, notification);

	}
}
