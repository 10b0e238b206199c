package org.fenvatro.android.controls;

/**
 * One action of a QuickAction popup: icon, title, id and whether it may be chosen.
 */
public class ActionItem {
	/**
	 * A drawable resource id. 0 puts no icon on the row.
	 */
	private final int icon;
	/**
	 * The title and enabled state may change after the item is added. The popup shows the change
	 * only after notifyDataSetChange.
	 */
	private String title;
	private final int actionId;
	private boolean enabled;

	public ActionItem(int icon, String title, int actionId, boolean enabled) {
		this.icon = icon;
		this.title = title;
		this.actionId = actionId;
		this.enabled = enabled;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
