/*
 * Converts density-independent pixels to screen pixels, rounding to the nearest pixel.
 */
package org.fenvatro.android.controls;

import android.content.Context;

public class Convert {
	public static int PixelFromDp(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
