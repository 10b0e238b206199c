/*
 * Lists the current user's favourite forms from the local database, sorted by the order saved in
 * preferences in the same way as the all-forms list. getData reloads preferences, sorts the
 * favourites, and builds a FormAdapter whose export, upload, succinct-export and add-record
 * actions are passed to the hosting MainActivity. When quick action 0 is picked, the adapter
 * handles it first and the list is then rebuilt from the database. There is no pull-to-refresh and
 * no network access here.
 */
package org.fenvatro.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import org.fenvatro.android.MainActivity;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.Objects.FormSort;
import org.fenvatro.android.R;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.adapters.FormAdapter;
import org.fenvatro.android.controls.QuickAction;
import org.fenvatro.android.controls.SaveControl;

public class FavoriteFormFragment extends Fragment{

    private FormAdapter adapter;
    private ListView all_form;
    private SaveControl app;
    private DBAdapter mDB;

    private FormSort sort;
    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.layout_list_form_fav, container, false);
        init();
        return v;
    }

    private void init(){
        app = new SaveControl(getActivity());
        mDB = new DBAdapter(getActivity());
        // A plain ListView from layout_list_form_fav, with no pull-to-refresh wrapper.
        all_form = (ListView) v.findViewById(R.id.list_forms);
        sort = new FormSort(FormSort.TYPE_ALPHABETIC);
        getData();

    }

    public void getData() {

        // Load Preference
        app.reload();
        // Preferences are reloaded first, so the user name and sort order are current before the
        // query runs.
        ArrayList<Form> fav = mDB.getFavorites(app.getUserName(), null);

        if (fav != null && fav.size() > 0) {

            // App need to sort All form after get DB
            switch (app.getSortBy()) {
                case SaveControl.SORT_UNSENT_DATA:
                    sort.setSortType(FormSort.TYPE_UNSENT);
                    break;
                case SaveControl.SORT_RECENTLY_USED:
                    sort.setSortType(FormSort.TYPE_RECENTLY_USED);
                    break;
                default:
                    sort.setSortType(FormSort.TYPE_ALPHABETIC);
                    break;
            }
            Collections.sort(fav, sort);

            // Built with mode 1, while the all-forms list passes 0.
            adapter = new FormAdapter(getActivity(), fav, 1) {
                @Override
                public void onItemClick(QuickAction source, int pos,
                                        int actionId) {
                    super.onItemClick(source, pos, actionId);
                    // Only action 0 triggers a rebuild; for any other action the list stays as it
                    // is.
                    if (actionId == 0) {
                        FavoriteFormFragment.this.getData();
                    }
                }

                public void exportData(Form result) {
                    ((MainActivity) FavoriteFormFragment.this.getActivity()).export(result);
                }

                public void uploadData(Form result) {
                    ((MainActivity) FavoriteFormFragment.this.getActivity()).upload(result);
                }

                // Unlike the all-forms list, this override does not call super.exportSuccinct.
                @Override
                public void exportSuccinct(Form result) {
                    ((MainActivity) FavoriteFormFragment.this.getActivity()).exportToSuccinct(result);
                }

                @Override
                public void addRecord(Form result) {
                    ((MainActivity) FavoriteFormFragment.this.getActivity()).addRecord(result);

                }
            };
        } else {
            // With no favourites the adapter is null, which empties the list.
            adapter = null;
        }
        all_form.setAdapter(adapter);
    }
}
