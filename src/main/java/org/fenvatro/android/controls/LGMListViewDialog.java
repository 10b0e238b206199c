/*
 * A full-width dialog lists forms under a spinner that picks their order. init inflates the layout
 * and wires the spinner to this dialog. Each selection changes the type of the one shared FormSort
 * comparator, sorts the given list in place and binds a fresh adapter. The caller's list therefore
 * ends up in the chosen order as well.
 */
package org.fenvatro.android.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.Objects.FormSort;
import org.fenvatro.android.R;

public class LGMListViewDialog extends Dialog implements   AdapterView.OnItemSelectedListener {

	private LayoutInflater li;
	private final List<Form>forms;
	private FormSort sort;
	private Spinner spiner;
	private ListView lstV;

	public LGMListViewDialog(Activity context, ArrayList<Form> lst) {
		super(context, android.R.style.Theme_Wallpaper_NoTitleBar);
		this.context = context;
		// The list is kept by reference, so the sorting below reorders the caller's list.
		this.forms =lst;
	}

	private final Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After super.onCreate, the window is sized to the full screen width and to the height of
		// its content.
		this.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setContentView(init());
	}

	private View init()
	{
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.layout_sort_forms, null);

		// These labels must stay in this order, because onItemSelected maps spinner positions 0, 1
		// and 2 to sort types.
		ArrayList<String> spinerArr = new ArrayList<String>(3);
		spinerArr.add(context.getString(R.string.alphabet));
		spinerArr.add(context.getString(R.string.recently_used));
		spinerArr.add(context.getString(R.string.unsent_data));

		// One comparator is created here and reused; only its sort type changes on each selection.
		sort = new FormSort(FormSort.TYPE_ALPHABETIC);
		spiner = (Spinner)v.findViewById(R.id.spinner);
		ArrayAdapter<String>adp= new ArrayAdapter<String>(context,  android.R.layout.simple_dropdown_item_1line ,spinerArr);
		spiner.setAdapter(adp);
		spiner.setOnItemSelectedListener(this);

		// The list view gets no adapter here. It is first filled by onItemSelected.
		lstV= (ListView)v.findViewById(R.id.lst_view);

		return v;
	}


	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// Position 0 sorts alphabetically and position 1 by recent use; every other position puts
		// unsent data first.
		if(pos==0)
			sort.setSortType(FormSort.TYPE_ALPHABETIC);
		else if(pos==1)
			sort.setSortType(FormSort.TYPE_RECENTLY_USED);
		else
			sort.setSortType(FormSort.TYPE_UNSENT);
		
		// Collections.sort is stable, so forms that compare equal keep the order they had from the
		// previous sort.
		Collections.sort(forms, sort);
		lstV.setAdapter(new ArrayAdapter<Form>(context,  android.R.layout.simple_dropdown_item_1line ,forms));
		
	}


	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{

	}
	
}
