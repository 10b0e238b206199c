package org.fenvatro.android;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.primitives.Ints;

import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.MySharedPreferences;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.webservices.FenvatroRequest;

/**
 * 
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GCMService extends IntentService {
	/**
	 * IntentService runs one intent at a time on a worker thread. Fields such as formId, form and
	 * formName keep their values between messages while this instance lives.
	 */
	public int NOTIFICATION_ID;
	NotificationCompat.Builder builder;
	Context mContext;
	LastStatusSaveControl statusSaveControl;
	DBAdapter mAdapter;
	private static final String UPDATE_ACTION = "form-updated";
	private static final String DELETE_ACTION = "form-deleted";
	private static final String SHARE_ACTION = "form-shared";
	private static final String UNSHARE_ACTION = "form-unshared";

	// cancels the notification posted for the given id
	public static void removeNotification(Context context, long formId) {

		NotificationManager nMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// checkedCast throws IllegalArgumentException for ids outside the int range rather than
		// truncating them.
		nMgr.cancel(Ints.checkedCast(formId));

	}

	public GCMService() {
		// IntentService uses this name for its worker thread.
		super("YOUR_GCM_SENDER_ID");
	}



	MySharedPreferences preferences;

	Form form;

	@Override
	public void onCreate() {

		preferences = new MySharedPreferences(this);

		mAdapter = new DBAdapter(this);
		mRequest = new FenvatroRequest(this);
		statusSaveControl = new LastStatusSaveControl(getApplicationContext());
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Error notifications share the fixed id 1, so each replaces the last. The empty
				// action opens MainActivity.
				sendNotification("Send error: " + extras.toString(), 1, "");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification(
						"Deleted messages on server: " + extras.toString(), 1,
						"");
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				// read data from notification bundle,

				if (intent.getExtras() != null
						&& intent.getExtras().containsKey("formId")) {
					// formId is a field, so when the extra is absent it keeps the previous
					// message's value (1 on the first message).
					formId = Long
							.parseLong(intent.getExtras().getString("formId"));
				}
				// 1 is the default meaning no form id was received, so no lookup is done.
				if (formId != 1) {
					form = mAdapter.getForm(formId);
				}

				// Defaults to now. A missing or unparsable updateTime is logged and now is kept.
				long updateTime = System.currentTimeMillis();
				try {
					if (intent.getExtras() != null
							&& intent.getExtras().containsKey("updateTime")) {
						updateTime = Long.parseLong(intent.getExtras()
								.getString("updateTime"));
					}
				} catch (Exception e) {
					Crashlytics.logException(e);
				}

				formName = intent.getExtras().getString("formName");
				action = intent.getExtras().getString("action");

				// Both values are written by HandleUpdate's worker thread. Together they drop a
				// repeat message for the same form while that thread is still running.
				lastFormId = preferences.getLastFormId();
				isFormUpdating = preferences.getIsFormUpdating();

				// to make sure we are not updating form two times
				if (formId != lastFormId || !isFormUpdating) {
					HandleUpdate(formName, updateTime, formId, action);

					// put current fields for next comparison
					preferences.setLastFormId(formId);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private NotificationManager mNotificationManager;
	private FenvatroRequest mRequest;
	String formName = "";
	String action = "";
	long lastFormId;
	boolean isFormUpdating;
	long formId = 1; // default formId

	// Put the message into a notification and post it.
	private void sendNotification(String msg, int NOTIFICATION_ID,
			String action) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Runs for every posted notification, before the notification is built.
		statusSaveControl.setCloseAccidently(false);
		statusSaveControl.setReview(false);

		PendingIntent contentIntent;

		// If update notification clicked go to AddRecord Activity
		if (action.equals(UPDATE_ACTION)) {
			Intent intent = new Intent(getApplicationContext(),
					AddRecordActivity.class);

			intent.putExtra(Keys.FORM_ID, formId);

			if (form != null) {
				intent.putExtra(Keys.FORM_TITLE, form.getTitle());
			}

			// One pending intent a form, carrying that form's extras.
			contentIntent = PendingIntent.getActivity(this, (int) formId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			// Request code 0 with no flags, so all non-update notifications share one pending
			// intent to MainActivity.
			contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setAutoCancel(true)
				.setVibrate(new long[] { 10, 10, 10, 10, 10 });

		// set primary contentIntent to run upon clicking on notification
		mBuilder.setContentIntent(contentIntent);

		// Posting with an id already in use replaces that notification. Form messages use the form
		// id clamped to the int range.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Flags the form as needing an update, then decides on a new thread. Based on the saved screen
	 * and the action, it either shows DialogUpdate or posts a notification. The try only covers
	 * setup and starting the thread, not exceptions thrown inside run().
	 */
	private void HandleUpdate(String formName, long lastMod,
			final long formId, final String action) {
		try {
			final SaveControl saveControl = new SaveControl(this);
			final LastStatusSaveControl lastSaveControl = new LastStatusSaveControl(
					this);
			preferences.setIsUpdateRequired(formId, true);

			Form form = mAdapter.getForm(formId);
			if (form != null) {
				// Extra check if form is already deleted
				mAdapter.updateForm(form);
			}

			new Thread(new Runnable() {

				@Override
				public void run() {
					// onHandleIntent reads this pair to skip a duplicate message for this form
					// while the thread runs.
					preferences.setIsFormUpdating(true);
					preferences.setLastFormId(formId);

					boolean isEditing = false;

					// screens 0, 1 and 2 are the record editing screens
					if (lastSaveControl.getScreen() == LastStatusSaveControl.SCREEN_FORM_ADD_RECORD
							|| lastSaveControl.getScreen() == LastStatusSaveControl.SCREEN_FORM_REVIEW
							|| lastSaveControl.getScreen() == LastStatusSaveControl.SCREEN_QUESTION_DETAIL) {
						isEditing = true;
					}

					boolean isOnFormList = false;

					// screen -1 is the form list
					if (lastSaveControl.getScreen() == LastStatusSaveControl.SCREEN_FORM_MAIN) {
						isOnFormList = true;
					}

					// The user is editing this very form and it still exists, so the prompt
					// appears in place. Delete and unshare fall through to the else branch.
					if (formId == lastSaveControl.getFormID() && isEditing
							&& !action.equals(DELETE_ACTION)
							&& !action.equals(UNSHARE_ACTION)) {

						preferences.setIsUpdateRequired(formId, true);
						Statics.isUpdateRequired = true;
						Intent myIntent = new Intent(GCMService.this,
								DialogUpdate.class);

						myIntent.putExtra("message",
								"There is an update on current form");
						myIntent.putExtra("action", "Update");
						myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(myIntent);

					}
					else {

						if (formId == lastSaveControl.getFormID() && isEditing
								&& !action.equals(DELETE_ACTION)
								&& !action.equals(UNSHARE_ACTION)) {
							preferences.setIsUpdateRequired(formId, true);
							Statics.isUpdateNowSelected = true;
						}

						// Any other action value changes nothing beyond the flags set earlier.
						if (action.equals(UPDATE_ACTION)) {
							preferences.setIsFormListUpdateRequired(true);
							preferences.setFormIdToUpdate(formId);

							String msg = "has been Updated";

							if (isOnFormList) {

								Statics.isUpdateRequired = true;
								Intent myIntent = new Intent(GCMService.this,
										DialogUpdate.class);

								myIntent.putExtra("message", "Form ("
										+ formName + ") " + msg);

								myIntent.putExtra("action", "Update");
								myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(myIntent);
							} else {

								Statics.isUpdateRequired = true;
								sendNotification("Form (" + formName + ") "
										+ msg, Ints.saturatedCast(formId),
										action);

							}
						} else if (action.equals(DELETE_ACTION)) {

							String msg = "has been deleted";

							preferences.setIsFormListUpdateRequired(true);
							if (isOnFormList) {
								// Only on the form list is the deleted form's row removed at once,
								// for the saved user. Elsewhere only the list-refresh flag is set.
								mAdapter.deleteFormRow(formId,
										saveControl.getUserName());
								Intent myIntent = new Intent(GCMService.this,
										DialogUpdate.class);

								myIntent.putExtra("message", "Form ("
										+ formName + ") " + msg);

								myIntent.putExtra("action", "Update");
								myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(myIntent);

							} else {
								sendNotification("Form (" + formName + ") "
										+ msg, Ints.saturatedCast(formId),
										action);
								Statics.isUpdateRequired = true;

							}

						} else if (action.equals(SHARE_ACTION)) {
							preferences.setIsFormListUpdateRequired(true);

							String msg = "has been shared with You";
							if (isOnFormList) {
								Statics.isUpdateRequired = true;
								// setting true to make sure service will be
								// called

								preferences.setIsFormListUpdateRequired(true);

								Intent myIntent = new Intent(GCMService.this,
										DialogUpdate.class);
								myIntent.putExtra("message", "Form ("
										+ formName + ") " + msg);

								myIntent.putExtra("action", "Update");
								myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(myIntent);

							} else {

								sendNotification("Form (" + formName + ") "
										+ msg, Ints.saturatedCast(formId),
										action);

							}
						} else if (action.equals(UNSHARE_ACTION)) {

							preferences.setIsFormListUpdateRequired(true);

							String msg = "has been un-shared with You";
							if (isOnFormList) {
								Statics.isUpdateRequired = true;
								// setting true to make sure service will be
								// called
								// when came back
								preferences.setIsFormListUpdateRequired(true);

								Intent myIntent = new Intent(GCMService.this,
										DialogUpdate.class);
								myIntent.putExtra("message", "Form ("
										+ formName + ") " + msg);

								myIntent.putExtra("action", "Update");
								myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(myIntent);

							} else {

								preferences.setIsFormListUpdateRequired(true);
								sendNotification("Form (" + formName + ") "
										+ msg, Ints.saturatedCast(formId),
										action);

							}
						}

					}
					// Runs whichever branch was taken, letting the next message for this form
					// through.
					preferences.setIsFormUpdating(false);
				}
			}).start();

		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
}
