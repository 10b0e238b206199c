/*
 * Horizontal on/off switch. A click flips the state, reports it to an optional TurnListener, then
 * rebuilds the handle and its label to match.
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

public class ATurnButton extends LinearLayout implements View.OnClickListener
{
	public interface TurnListener
	{
		void onTurn(boolean on);
	}

	private TurnListener lsn;

	private boolean isOn = false;
	/**
	 * Replaced in init by 28dp converted to pixels for the current screen.
	 */
	private int buttonWidth = 28;

	public ATurnButton(Context context)
	{
		super(context);
		init();
	}

	public ATurnButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		buttonWidth = Convert.PixelFromDp(getContext(), 28);
		setOrientation(LinearLayout.HORIZONTAL);
		setOnClickListener(this);

		aNotify();
	}

	/**
	 * Drops and recreates both children on each call. When on, the order is handle then "ON",
	 * aligned left. When off, the order is "OFF" then handle, aligned right.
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
		// These padding values are in pixels, not dp.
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

	public void setOnTurnListener(TurnListener lsn)
	{
		this.lsn = lsn;
	}

	@Override
	public void onClick(View v)
	{
		// The listener gets the new state before the views are rebuilt.
		isOn = !isOn;

		if (lsn != null)
		{
			lsn.onTurn(isOn);
		}
		aNotify();
	}

	public boolean isOn()
	{
		return isOn;
	}

	/**
	 * Changes the state and its look without calling the listener.
	 */
	public void setOn(boolean isOn)
	{
		this.isOn = isOn;
		aNotify();
	}
}
