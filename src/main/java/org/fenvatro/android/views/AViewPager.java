package org.fenvatro.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

/**
 * The question pager: paging by hand can be blocked altogether or only forward, with a message
 * shown when a blocked swipe is tried. setCurrentItem from code still moves.
 */
public class AViewPager extends ViewPager {
	private boolean blockSwipe;
	private boolean blockRightSwipe;
	private String blockMessage;
	private float downX;

	public AViewPager(Context context) {
		super(context);
	}

	public AViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Blocks all paging by hand; lifting it lifts the forward block too. */
	public void setBlockSwipe(boolean blockSwipe) {
		this.blockSwipe = blockSwipe;
		if (!blockSwipe) {
			blockRightSwipe = false;
		}
	}

	public void setBlockRightSwipe(boolean blockRightSwipe) {
		this.blockRightSwipe = blockRightSwipe;
	}

	public void setBlockMessage(String blockMessage) {
		this.blockMessage = blockMessage;
	}

	/** True when the gesture so far must not page; a finger moving left pages forward. */
	private boolean isBlocked(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// downX is taken anew on each gesture's down event. Both touch methods call this, so
			// either may be first.
			downX = ev.getX();
		}
		// The forward block holds once the finger is left of where it went down. Dragging right
		// still pages back.
		return blockSwipe || (blockRightSwipe && ev.getX() < downX);
	}

	private void tellBlocked(MotionEvent ev) {
		// At most once per gesture, when the finger lifts. A null message shows nothing.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && blockMessage != null) {
			Toast.makeText(getContext(), blockMessage, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isBlocked(ev)) {
			tellBlocked(ev);
			// Not intercepting leaves the touches to the child views of the page.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isBlocked(ev)) {
			tellBlocked(ev);
			// Claiming the down event keeps this gesture's later events coming here. Each move is
			// then checked again, and the message can show on lift.
			return ev.getActionMasked() == MotionEvent.ACTION_DOWN;
		}
		return super.onTouchEvent(ev);
	}
}
