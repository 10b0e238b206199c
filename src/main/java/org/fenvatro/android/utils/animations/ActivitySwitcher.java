/*
 * Each public method calls turn with a direction and a horizontal pivot, where 0 is the view's
 * left edge and 1 its right edge. turn scales only the width, between zero and full, about that
 * pivot at mid-height over 300 ms. It then calls the listener when the animation ends. Out
 * animations keep their last frame, so the view stays collapsed after they finish.
 */
package org.fenvatro.android.utils.animations;

import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Turns a screen's container view in or out like a page: it narrows to its edge on the way out and
 * widens from it on the way in. The "1" variants turn about the other edge.
 */
public class ActivitySwitcher {
	/**
	 * Milliseconds.
	 */
	private static final int DURATION = 300;

	public interface AnimationFinishedListener {
		void onAnimationFinished();
	}

	public static void animationIn(View container, WindowManager windowManager) {
		turn(container, windowManager, true, 0f, null);
	}

	public static void animationIn1(View container, WindowManager windowManager) {
		turn(container, windowManager, true, 1f, null);
	}

	public static void animationOut(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		turn(container, windowManager, false, 0f, listener);
	}

	public static void animationOut1(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		turn(container, windowManager, false, 1f, listener);
	}

	private static void turn(View container, WindowManager windowManager, boolean in, float pivotX,
							 final AnimationFinishedListener listener) {
		float from = in ? 0f : 1f;
		float to = in ? 1f : 0f;
		ScaleAnimation animation = new ScaleAnimation(from, to, 1f, 1f,
				Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(DURATION);
		// In animations end at full size anyway; without this, a view turned out would snap back
		// to full width when the animation ended.
		animation.setFillAfter(!in);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The in variants always pass null, so only the out variants can report the end.
				if (listener != null) {
					listener.onAnimationFinished();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		container.startAnimation(animation);
	}
}
