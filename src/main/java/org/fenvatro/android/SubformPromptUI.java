/*
 * Routes a subform button press to the next screen. It records the form position in the default
 * shared preferences, then, depending on buttonType, opens the record editor, the subform review
 * list, or the parent question screen one position forward or back. When fromReview is set, the
 * attempt id comes from CURRENT_RECORD_ID in preferences; otherwise it comes from
 * LastStatusSaveControl.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.controls.LastStatusSaveControl;

public class SubformPromptUI {

	private Intent  i;
	private LastStatusSaveControl statusSave;
	
	/**
	 * buttonType is compared with "add", "review", "next" and "previous"; only the "add" branch
	 * commits the editor, so the position and the new record id are stored only there.
	 */
	public  void Subform(final Context context, long subformId, final int pos,	String subKey, boolean fromReview, long currentRecordId, String fromTitle, String buttonType) {
		statusSave = new LastStatusSaveControl(context);
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(Keys.CURRENT_FORM_POS, pos);
		
		if(buttonType.equals("add"))
		{
			// The current time in milliseconds becomes the new subform record id, which
			// SubformAddRecordActivity's back button reads.
			editor.putLong(Keys.CURRENT_SUBFORM_RECORD_ID, System.currentTimeMillis());
			editor.commit();

			i = new Intent(context, SubformAddRecordActivity.class);
			// FROM_REVIEW is always true here, whatever fromReview is.
			i.putExtra(Keys.FROM_REVIEW, true);
			i.putExtra(Keys.SUBFORM_ID, subformId);
			i.putExtra(Keys.SUBFORM_KEY, subKey);
			i.putExtra(Keys.POS, pos);
			i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
			if (fromReview)
				i.putExtra(Keys.ATTEMPT, sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, -1));
			else
				i.putExtra(Keys.ATTEMPT, statusSave.getAttempt());
			((Activity) context).startActivityForResult(i, 2);
		}
		
		if(buttonType.equals("review"))
		{
			Intent i = new Intent(context, ReviewSubformActivity.class);
			i.putExtra(Keys.SUBFORM_ID, subformId);
			i.putExtra(Keys.SUBFORM_KEY, subKey);
			i.putExtra(Keys.FROM_REVIEW, true);
			i.putExtra(Keys.POS, pos);
			i.putExtra(Keys.FORM_ID, statusSave.getFormID());
			i.putExtra(Keys.ATTEMPT, statusSave.getAttempt());
			i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());

			((Activity) context).startActivityForResult(i, 2);
		}
		
		if(buttonType.equals("next"))
		{
			i = new Intent(context, DetailQuestionActivity.class);
			// Next and previous move the position by one, so pos 0 with "previous" passes -1.
			i.putExtra(Keys.SUBFORM_POS, pos + 1);
			i.putExtra(Keys.FROM_REVIEW, fromReview);
			i.putExtra(Keys.SUBFORM_ID, subformId);
			i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
			if (fromReview)
				i.putExtra(Keys.ATTEMPT, sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, -1));
			else
				i.putExtra(Keys.ATTEMPT, statusSave.getAttempt());

			context.startActivity(i);
		}
		
		if(buttonType.equals("previous"))
		{
			i = new Intent(context, DetailQuestionActivity.class);
			i.putExtra(Keys.SUBFORM_POS, pos - 1);
			i.putExtra(Keys.FROM_REVIEW, fromReview);
			i.putExtra(Keys.SUBFORM_ID, subformId);
			i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
			if (fromReview)
				i.putExtra(Keys.ATTEMPT, sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, -1));
			else
				i.putExtra(Keys.ATTEMPT, statusSave.getAttempt());

			context.startActivity(i); 
		}
	}
}
