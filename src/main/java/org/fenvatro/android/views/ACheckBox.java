/*
 * Image view that works as a checkbox. A click flips its state, swaps the icon, then calls the
 * listener set through its own interface.
 */
package org.fenvatro.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.fenvatro.android.R;

public class ACheckBox extends ImageView implements View.OnClickListener
{
	private boolean checked = false;

	/**
	 * This interface differs from View.OnClickListener. The setter below takes it, so the view
	 * stays registered as its own View click listener.
	 */
	public interface OnClickListener { void onClick(View view); }
	private OnClickListener lsn;

	public ACheckBox(Context context)
	{
		super(context);
		init();
	}

	public ACheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ACheckBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void init()
	{
		setImageResource(R.mipmap.ic_cb_inactive);
		checked = false;
		setOnClickListener(this);
		setClickable(true);
	}

	/**
	 * Updates the icon without calling the listener.
	 */
	public void setChecked(boolean value)
	{
		checked = value;
		setValue();
	}

	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void onClick(View v)
	{
		// State and icon change before the listener runs, so isChecked() already returns the new
		// value inside it.
		checked = !checked;
		setValue();
		if (lsn != null)
		{
			lsn.onClick(v);
		}
	}

	private void setValue()
	{
		if (checked)
		{
			setImageResource(R.mipmap.ic_cb_active);
		}
		else
		{
			setImageResource(R.mipmap.ic_cb_inactive);
		}
	}

	public void setOnClickListener(OnClickListener lsn)
	{
		this.lsn = lsn;
	}
}
