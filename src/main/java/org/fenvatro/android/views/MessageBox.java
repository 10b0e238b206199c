package org.fenvatro.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a title, a message and an OK button.
 */
public class MessageBox {
	public void showMessage(Context context, String title, String message) {
		// The context must be an activity's, because the dialog needs its window.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK only closes the dialog. Nothing else runs.
						dialog.dismiss();
					}
				}).show();
	}
}
