/*
 * Shows the current user's forms from the local database in a pull-to-refresh list, sorted by the
 * order saved in preferences. Each row's export, upload, succinct-export and add-record actions
 * are passed to the hosting MainActivity. Pulling the list starts RefreshFormList when a network
 * is available. That task fetches the server's form list in the background, rewrites each form row
 * while keeping its favourite flag, and deletes local forms the server no longer lists, after
 * which getData rebuilds the list. Without a network, the pull ends at once and shows a failure
 * label.
 */
package org.fenvatro.android.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.fenvatro.android.MainActivity;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.Objects.FormSort;
import org.fenvatro.android.R;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.adapters.FormAdapter;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.FenvatroError;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.webservices.FenvatroRequest;

public class AllFormFragment extends Fragment{

    MainActivity mainActivity;
    private FormAdapter adapter;
    private ListView lv_AllForms;
    private SaveControl app;
    private DBAdapter mDB;
    LastStatusSaveControl statusSaveControl;
    private FormSort sort;
    private View v;
    TextView tv_pull_torefresh;

    private PullToRefreshListView allformlist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated root is kept in v so that init and onViewCreated can look up its children.
        v = inflater.inflate(R.layout.layout_list_form, container, false);
        tv_pull_torefresh = (TextView) v.findViewById(R.id.tv_pull_text);
        init();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detaching, sets the support Fragment's private mChildFragmentManager field to null
        // through reflection; a missing field or denied access is rethrown as a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        allformlist = (PullToRefreshListView) v.findViewById(R.id.list_forms);
    }

    private void init(){
        app = new SaveControl(getActivity());
        mDB = new DBAdapter(getActivity());
        sort = new FormSort(FormSort.TYPE_ALPHABETIC);
        mainActivity = new MainActivity();

        statusSaveControl = new LastStatusSaveControl(getActivity());
        allformlist = (PullToRefreshListView) v.findViewById(R.id.list_forms);
        allformlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Builds the current date and time in abbreviated form, which is shown as the
                // last-updated label.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("Loading...");
                refreshView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.default_ptr_rotate));
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (Statics.isNetworkAvailable(getActivity())) {
                    // Casts the host to MainActivity, so any other host activity would throw a
                    // ClassCastException here.
                    new RefreshFormList((MainActivity) getActivity()).execute();
                } else {
                    // Stops the refresh animation first, then removes the spinner drawable and
                    // puts the failure message in both labels.
                    endRefresh();
                    String msg = getString(R.string.activity_form_failed);
                    refreshView.getLoadingLayoutProxy().setLoadingDrawable(null);
                    refreshView.getLoadingLayoutProxy().setRefreshingLabel(msg);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(msg);

                }
            }
        });

        lv_AllForms = allformlist.getRefreshableView();
        registerForContextMenu(lv_AllForms);


        // The first fill comes only from the database; the server is contacted only on a pull.
        getData();
    }

    private void endRefresh() {
        allformlist.onRefreshComplete();
    }

    public void getData() {
        // Reloads preferences so that a user name or sort order changed elsewhere is used.
        app.reload();
        ArrayList<Form> all = mDB.getForms(app.getUserName(), null);
        if (all != null && all.size() > 0) {

            // For example, a stored SORT value of 1 gives TYPE_RECENTLY_USED, and any value other
            // than 1 or 2 falls back to alphabetic.
            switch (app.getSortBy()) {
                case SaveControl.SORT_UNSENT_DATA:
                    // Maps the saved SORT_ constants onto FormSort's own types.
                    sort.setSortType(FormSort.TYPE_UNSENT);
                    break;
                case SaveControl.SORT_RECENTLY_USED:
                    sort.setSortType(FormSort.TYPE_RECENTLY_USED);
                    break;
                default:
                    sort.setSortType(FormSort.TYPE_ALPHABETIC);
                    break;
            }
            Collections.sort(all, sort);

            // Each callback forwards the form to the hosting MainActivity, and exportSuccinct also
            // runs the adapter's own implementation afterwards.
            adapter = new FormAdapter(getActivity(), all, 0) {
                public void exportData(Form result) {
                    ((MainActivity) AllFormFragment.this.getActivity()).export(result);
                }

                public void uploadData(Form result) {
                    ((MainActivity) AllFormFragment.this.getActivity()).upload(result);
                }

                @Override
                public void exportSuccinct(Form result) {
                    ((MainActivity) AllFormFragment.this.getActivity()).exportToSuccinct(result);
                    super.exportSuccinct(result);
                }

                @Override
                public void addRecord(Form result) {
                    ((MainActivity) AllFormFragment.this.getActivity()).addRecord(result);

                }
            };
        } else {
            // With no forms the adapter is null, which empties the list.
            adapter = null;
        }
        // The pull hint is shown again after every load; onPreExecute hides it while a refresh is
        // running.
        tv_pull_torefresh.setVisibility(View.VISIBLE);
        lv_AllForms.setAdapter(adapter);
        allformlist.setAdapter(adapter);
        // Ends any refresh animation that is still running, whether the load was started by a pull
        // or not.
        allformlist.onRefreshComplete();
    }

    public class RefreshFormList extends AsyncTask<String, Void, FenvatroError> {
        ProgressDialog pd;
        SaveControl app;
        FenvatroRequest mRequest;
        MainActivity instance;

        boolean isCreate;

        public RefreshFormList(MainActivity a) {
            app = new SaveControl(a);
            instance = a;
            mRequest = new FenvatroRequest(instance);
        }

        private boolean isRunning = false;

        @Override
        protected void onPreExecute() {
            tv_pull_torefresh.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected FenvatroError doInBackground(String... arg0) {
            FenvatroError result;
            // The network is checked again here, since it can drop between the pull and the start
            // of the background work.
            if (Statics.isNetworkAvailable(instance)) {

                isCreate = false;
                DBAdapter mDB = new DBAdapter(instance);
                ArrayList<Form> formList = mRequest.formlist(app.getUserName(), app.getPassword());
                if (formList != null && formList.size() > 0) {
                    ArrayList<Form> dbList = mDB.getForms(app.getUserName(), null);
                    // Holds the IDs of the local forms; every ID the server still lists is removed
                    // in the loop below, so those left over are deleted. For example, local IDs
                    // {1,2,3} and server IDs {1,3} lead to form 2 being deleted.
                    Map<Long, Long> seqID = new HashMap<Long, Long>();
                    ArrayList<Long> lstFav = new ArrayList<Long>();

                    for (Form f : dbList) {
                        seqID.put(f.getID(), f.getID());

                        // Favourite IDs are collected before the rows are rewritten, so the flag
                        // carries over to the recreated rows.
                        if (f.getFav().equals("fenvatro_yes")) {
                            lstFav.add(f.getID());
                        }
                    }

                    String isFav;
                    for (Form f : formList) {
                        isFav = "fenvatro_no";
                        // A server form keeps "fenvatro_yes" only when its ID was a local
                        // favourite; new forms start as "fenvatro_no".
                        if (lstFav.indexOf(f.getID()) != -1) {
                            isFav = "fenvatro_yes";
                        }
                        mDB.reCreateForm(
                                app.getUserName(),
                                f.getID(), f.getTitle(),
                                f.getUrl(),
                                f.getLastMod(),
                                isFav,
                                "fenvatro_no",
                                app.getPassword()
                        );
                        seqID.remove(f.getID());
                    }

                    // Delete Not Exist
                    Iterator<Map.Entry<Long, Long>> it = seqID.entrySet()
                            .iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, Long> ent = it.next();
                        Long id = ent.getKey();
                        // Runs only when the server returned at least one form, so an empty or
                        // failed fetch deletes nothing.
                        mDB.deleteFormRow(id, app.getUserName());
                    }
                }
                result = FenvatroError.FENVATRO_UNKNOWN_ERROR;
            } else {
                // No network connection.
                result = FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE;
            }
            return result;
        }


        @Override
        protected void onPostExecute(FenvatroError res) {
            // Runs on the UI thread; any exception in this block is caught and printed, so the
            // task ends without throwing.
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                allformlist.onRefreshComplete();
                lv_AllForms = allformlist.getRefreshableView();
                registerForContextMenu(lv_AllForms);
                // getData replaces the adapter with one built from the rows just written.
                getData();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

    }
}
