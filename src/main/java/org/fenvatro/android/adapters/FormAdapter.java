/*
 * Binds a list of Form objects to list rows and opens a vertical QuickAction popup of per-form
 * actions when a row is tapped. A tap stores the row position from the view tag in two fields. One
 * is the highlighted row and the other is the popup's target. The tap then enables or disables
 * popup items from database queries, relabels the favorite item and shows the popup. Choosing an
 * item dispatches on its action ID to start ReviewActivity, toggle and save the favorite flag, or
 * call the public add, upload and export hooks. Every choice then records the form as recently
 * used.
 */
package org.fenvatro.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.R;
import org.fenvatro.android.ReviewActivity;
import org.fenvatro.android.controls.ActionItem;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.QuickAction;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.succint.FindSuccinct;

public class FormAdapter extends BaseAdapter implements QuickAction.OnActionItemClickListener, View.OnClickListener{

	private final Activity mContext;
	private final ArrayList<Form> forms;
	private final DBAdapter mDB;
	private final LayoutInflater inflater;	
	/**
	 * The single popup shared by all rows, built in initQuickAction; its item IDs 0 to 5 are the
	 * action IDs that onItemClick switches on.
	 */
	private QuickAction qa;
	private final int colorNormal, colorNoData, colorPres;
	private final  ColorStateList pressTitle ,pressNote;
	/**
	 * Position of the row drawn highlighted in getView; -1 means no row is highlighted until the
	 * first tap.
	 */
	private int selected = -1;
	int sender = 0;
	/**
	 * Position of the form the popup acts on, set in onClick before the popup is shown and read by
	 * onItemClick and the check methods.
	 */
	private int arrowSelected = -1;
	LastStatusSaveControl statusSaveControl;

	public FormAdapter(Activity _context, ArrayList<Form> forms , int sender) {
		this.sender = sender;
		this.forms = forms;
		this.mContext= _context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mDB = new DBAdapter(_context);
		colorNormal = Color.parseColor("#aaabaf");
		// Grey background used for forms whose downloaded flag is not "fenvatro_yes".
		colorNoData = Color.parseColor("#E0E0E0");
		pressTitle = _context.getResources().getColorStateList(R.drawable.bg_change_text_form_title);
		pressNote = _context.getResources().getColorStateList(R.drawable.bg_change_text_form_note);
		colorPres =  _context.getResources().getColor(R.color.color_blue);
		statusSaveControl = new LastStatusSaveControl(mContext);
		// Runs last because building the popup reads strings through mContext, which must already
		// be set.
		initQuickAction();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		try{
			Form f = getItem(position);
			// Rows are recycled, so a row is inflated only when the list passes none; every visual
			// property below is set on each bind so nothing stale from another form remains.
			if(v == null)
				v = inflater.inflate(R.layout.item_list_form, null);
			TextView title = (TextView)v.findViewById(R.id.form_title);
			TextView unsent = (TextView)v.findViewById(R.id.form_unsent);
			ImageView imv = (ImageView)v.findViewById(R.id.imv_arrow_bottom);
			title.setText(f.getTitle());
			// A count of zero still shows, as "0" plus the unsent text; only a negative count
			// hides the line.
			if(f.getUnsent()>=0){
				unsent.setVisibility(View.VISIBLE);
				unsent.setText(f.getUnsent()+" "+mContext.getString(R.string.unsent_records));
			}else{
				unsent.setVisibility(View.GONE);
			}
			if(selected == position){
				v.setBackgroundColor(colorPres);
				title.setTextColor(Color.WHITE);
				unsent.setTextColor(Color.WHITE);
				imv.setImageResource(R.mipmap.ic_af_pressed);

			}else{
				v.setBackgroundResource(R.drawable.bg_item);
				title.setTextColor(pressTitle);
				unsent.setTextColor(pressNote);
				imv.setImageResource(R.drawable.btn_arrow_forward);
			}

			// Forms not marked "fenvatro_yes" as downloaded get a grey background. This runs after
			// the highlight, so it overrides the blue even on the selected row.
			if(!f.getDownloaded().equals("fenvatro_yes"))
				v.setBackgroundColor(colorNoData);
			// The row itself is the click target, and its tag holds the position so onClick can
			// find the form again.
			v.setOnClickListener(this);
			v.setTag(position);
		}catch(Exception e){
			// Any failure while binding is printed, and the view is returned in whatever state it
			// reached.
			e.printStackTrace();
		}

		return v;
	}

	@Override
	public int getCount() {
		return forms.size();
	}

	@Override
	public Form getItem(int position) {
		return forms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// The form is looked up from the position saved by the last row tap, not from the popup's
		// pos argument.
		Form f = getItem(arrowSelected);
		switch (actionId) {
		case 1: //add record
			if(arrowSelected>=0){
				addRecord(f);
			}
			break;
		case 2: // review data
			// Opens the review screen for this form by ID and title with request code 2, so the
			// hosting Activity receives the result.
			Intent i = new Intent(mContext, ReviewActivity.class);
			i.putExtra(Keys.FORM_ID, f.getID());
			i.putExtra(Keys.FORM_TITLE, f.getTitle());
			mContext.startActivityForResult(i, 2);		
			break;
		case 3: // upload data
			uploadData(f);	
			break;
		case 4:	// export data
			exportData(f);
			break;
		case 5:
			exportSuccinct(f);
			break;
		case 0: // toggle favorite
			if(arrowSelected>=0){
				// The flag is a string, and any value other than "fenvatro_no" counts as a
				// favorite and is switched to "fenvatro_no"; the change is then saved with
				// updateForm.
				if(f.getFav().equals("fenvatro_no")){
					f.setFav("fenvatro_yes");
					Toast.makeText(mContext, f.getTitle()+mContext.getString(R.string.added_to_fav_list), Toast.LENGTH_SHORT).show();
				}else{
					f.setFav("fenvatro_no");
					Toast.makeText(mContext, f.getTitle()+mContext.getString(R.string.removed_from_fav_list), Toast.LENGTH_SHORT).show();
				}
				mDB.updateForm(f);
			}	
			break;
		default:
			// Action IDs outside 0 to 5 only show a notice.
			Toast.makeText(mContext, R.string.coming_soon, Toast.LENGTH_SHORT).show();
			break;
		}
		// Runs after every action, including unknown IDs.
		mDB.updateRecentlyForm(f.getID());
	}

	@Override
	public void onClick(View v) {

		// The tag is the position set in getView, so it indexes straight into forms.
		arrowSelected = Integer.parseInt(v.getTag().toString());
		ActionItem item = qa.getActionItemByID(0);
		// Item 0 is the favorite toggle; a form already marked "fenvatro_yes" offers the
		// unfavorite label instead.
		if(getItem(arrowSelected).getFav().equals("fenvatro_yes")){
			if(item!=null)item.setTitle(mContext.getString(R.string.unfavorite));
		}else{
			if(item!=null)item.setTitle(mContext.getString(R.string.favorite));
		}
		checkUplaodAble();
		checkReviewAble();
		checkExportAble();
		// Item 5 exists only if the succinct app was installed when the popup was built, so it is
		// checked only under the same condition.
		if(FindSuccinct.isInstalled(mContext))
			checkExportSuccinct();
		// The popup is refreshed after the enabled states change so the new states are drawn when
		// it opens.
		qa.notifyDataSetChange();
		qa.show(v);

		// Highlights the tapped row; notifyDataSetChanged makes getView repaint every row so the
		// old highlight clears.
		selected = Integer.parseInt(v.getTag().toString());
		notifyDataSetChanged();

	}

	/**
	 * Upload is enabled only when the form has at least one unsent record; a count of 0 or less
	 * disables it.
	 */
	private void checkUplaodAble(){
		ActionItem itemUpload = qa.getActionItemByID(3);
		if(getItem(arrowSelected).getUnsent()<1)
		{
			if(itemUpload!=null)itemUpload.setEnabled(false);
		}
		else
		{
			itemUpload.setEnabled(true);
		}
	}

	/**
	 * Review is enabled when the current user, from SaveControl, has at least one attempt for this
	 * form; a null or empty list disables it.
	 */
	private void checkReviewAble(){
		ActionItem itemReview = qa.getActionItemByID(2);
		ArrayList<Attempt> list = mDB.getAttempts(new SaveControl(mContext).getUserName(), getItem(arrowSelected).getID(), false);
		if(list==null || list.size()<1)
		{
			if(itemReview!=null)itemReview.setEnabled(false);
		}
		else
		{
			itemReview.setEnabled(true);
		}
	}


	/**
	 * Runs the same attempts query as checkReviewAble, so export is enabled exactly when review
	 * is.
	 */
	private void checkExportAble(){
		ActionItem itemExport = qa.getActionItemByID(4);
		ArrayList<Attempt> list = mDB.getAttempts(new SaveControl(mContext).getUserName(), getItem(arrowSelected).getID(), false);
		if(list==null || list.size()<1)
		{
			if(itemExport!=null)itemExport.setEnabled(false);
		}
		else
		{
			itemExport.setEnabled(true);
		}
	}

	/**
	 * Same attempts query again, so the succinct export follows the review and export state.
	 */
	private void checkExportSuccinct(){
		ActionItem itemSuccintExport = qa.getActionItemByID(5);
		ArrayList<Attempt> list = mDB.getAttempts(new SaveControl(mContext).getUserName(), getItem(arrowSelected).getID(), false);
		if(list==null || list.size()<1)
		{
			if(itemSuccintExport!=null)itemSuccintExport.setEnabled(false);
		}
		else
		{
			itemSuccintExport.setEnabled(true);
		}
	}

	private void initQuickAction(){
		// Items are added top to bottom in the popup; the favorite toggle is last but has ID 0,
		// and its label is overwritten on each tap.
		qa = new QuickAction(mContext, QuickAction.VERTICAL);
		qa.setAnimStyle(5);
		qa.addActionItem(new ActionItem(R.drawable.btn_add_record,mContext.getString(R.string.add_record),1, true));
		qa.addActionItem(new ActionItem(R.drawable.btn_review_data, mContext.getString(R.string.review_data),2, true));
		qa.addActionItem(new ActionItem(R.drawable.btn_upload_data,mContext.getString(R.string.upload_data),3, true));
		qa.addActionItem(new ActionItem(R.drawable.btn_export_data,mContext.getString(R.string.export_data),4, true));
		if(FindSuccinct.isInstalled(mContext))
			qa.addActionItem(new ActionItem(R.drawable.btn_export_data,mContext.getString(R.string.export_succint),5, true));
		qa.addActionItem(new ActionItem(R.drawable.btn_favorite,mContext.getString(R.string.favorite),0,true));
		qa.setOnActionItemClickListener(this);
	}

	/**
	 * Empty public hooks that onItemClick calls for action IDs 1, 3, 4 and 5; a subclass supplies
	 * their behavior by overriding them.
	 */
	public void addRecord(Form f){}
	public void uploadData(Form f) {}
	public void exportData(Form f){}
	public void exportSuccinct(Form f){}
}
