/*
 * Builds a popup window of tappable text rows, one for each ActionItem, in a horizontal or
 * vertical LinearLayout. Each addActionItem rebuilds every row. Callers that later change an
 * item's title or enabled flag call notifyDataSetChange to redraw. A tap on an enabled row closes
 * the popup, then passes the row's position and action id to the listener. show places the popup
 * below a given view.
 */
package org.fenvatro.android.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup of actions shown under a tapped row. A disabled item shows greyed out and does not fire.
 */
public class QuickAction {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final LinearLayout track;
	private final PopupWindow window;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		// Any orientation value other than HORIZONTAL gives a vertical track.
		track.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		track.setBackgroundColor(Color.WHITE);
		// The last argument makes the popup focusable; together with outside-touchable, a tap
		// outside it closes it.
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
	}

	public void setAnimStyle(int animStyle) {
		window.setAnimationStyle(animStyle);
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
		notifyDataSetChange();
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Gives the first item with that id, or null; duplicate ids are not rejected.
	 */
	public ActionItem getActionItemByID(int actionId) {
		for (ActionItem item : items) {
			if (item.getActionId() == actionId) {
				return item;
			}
		}
		return null;
	}

	/** Rebuilds the rows from the items' current titles and enabled states. */
	public void notifyDataSetChange() {
		track.removeAllViews();
		int padding = Convert.PixelFromDp(context, 12);
		for (int i = 0; i < items.size(); i++) {
			final ActionItem item = items.get(i);
			// Copied into a final local so each click listener keeps its own row's index.
			final int pos = i;
			TextView row = new TextView(context);
			row.setText(item.getTitle());
			row.setTextColor(item.isEnabled() ? Color.BLACK : Color.GRAY);
			row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
			row.setCompoundDrawablePadding(padding);
			row.setPadding(padding, padding, padding, padding);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setEnabled(item.isEnabled());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the item's flag at tap time, so an item disabled after the rows were
					// built still does nothing.
					if (!item.isEnabled()) {
						return;
					}
					// The popup closes before the listener runs; with no listener set, a tap only
					// closes it.
					window.dismiss();
					if (listener != null) {
						listener.onItemClick(QuickAction.this, pos, item.getActionId());
					}
				}
			});
			track.addView(row);
		}
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
