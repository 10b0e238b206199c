/*
 * Same on/off switch as the one with a listener, but with no listener and no accessor, so its
 * state shows only in its look. A click flips the state and rebuilds the handle and label.
 */
package org.fenvatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.fenvatro.android.R;
import org.fenvatro.android.controls.Convert;

public class ATurnButton1 extends LinearLayout implements View.OnClickListener
{
	private boolean isOn = false;
	private int buttonWidth = 28;

	public ATurnButton1(Context context)
	{
		super(context);
		init();
	}

	public ATurnButton1(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		// The handle size is 28dp converted to pixels.
		buttonWidth = Convert.PixelFromDp(getContext(), 28);
		setOrientation(LinearLayout.HORIZONTAL);
		setOnClickListener(this);

		aNotify();
	}

	/**
	 * Recreates both children: handle then "ON" aligned left when on, "OFF" then handle aligned
	 * right when off.
	 */
	private void aNotify()
	{
		removeAllViews();
		ImageView imv = new ImageView(getContext());
		imv.setLayoutParams(new LayoutParams(buttonWidth, buttonWidth));
		imv.setBackgroundResource(R.mipmap.switch_handle);
		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tv.setTextColor(Color.WHITE);
		tv.setPadding(5, 0, 5, 0);

		tv.setTypeface(Typeface.DEFAULT_BOLD);

		if (isOn)
		{
			setBackgroundResource(R.mipmap.switch_on);
			tv.setText("ON");
			addView(imv);
			addView(tv);
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		else
		{
			setBackgroundResource(R.mipmap.switch_off);
			tv.setText("OFF");
			addView(tv);
			addView(imv);
			setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
	}

	@Override
	public void onClick(View v)
	{
		// The display is rebuilt right after the flip.
		isOn = !isOn;
		aNotify();
	}
}
