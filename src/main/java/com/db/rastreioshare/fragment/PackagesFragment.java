/*
 * Shows the current group's packages, narrowed by a status tab row and a search box that both act
 * on one PackageAdapter. loadData runs a ClearCacheTask with a PackagesFetchCallback, and only one
 * runs at a time. onStateChanged and onStart rebind the adapter to DataManager.currentGroup.items;
 * the same adapter is reused, so the query and status filter survive. A long press offers remove,
 * edit or archive toggle, and the toggle saves the item through SavePackageTask. onStart also
 * handles a one-time "argument.logout" request by showing MainActivity's confirmation dialog
 * instead of filling the list.
 */
package com.db.rastreioshare.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.ManageModelActivity;
import com.db.rastreioshare.R;
import com.google.android.material.tabs.TabLayout;

import app.data.DataManager;
import app.ui.list.PackageAdapter;
import app.group.model.PackageModel;
import app.ui.callbacks.BaseListFragment;
import app.ui.callbacks.PackageDeleteListener;
import app.ui.callbacks.PackagesFetchCallback;
import app.ui.callbacks.PackagesRefreshCallback;
import app.tracking2.ConfigUtils;
import app.tracking2.HtmlMessageBuilder;
import app.tracking2.PackageUtils;
import app.tracking2.SnackbarHelper;

public class PackagesFragment extends BaseListFragment
        implements View.OnClickListener, View.OnLongClickListener,
            SearchView.OnQueryTextListener, TabLayout.OnTabSelectedListener {

    /**
     * Created on the first createAdapter call and kept afterwards, so the search text and filter
     * carry over between rebuilds.
     */
    public PackageAdapter adapter = null;
    public boolean loadStarted = false;
    /**
     * Starts as PENDING, the first tab's filter, and onTabSelected updates it.
     */
    public PackageAdapter.PackageFilter statusFilter = PackageAdapter.PackageFilter.PENDING;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_list_packages;
    }

    @Override
    public boolean navigateUp() {
        return true;
    }

    @Override
    public void onViewReady(View view) {
        TabLayout tabLayout = view.findViewById(R.id.packages_tab_layout);
        // Tabs are added as PENDING, DELIVERED, ARCHIVED, LOST, ALL. Each tab's tag holds its
        // filter, which onTabSelected reads back.
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setTag(PackageAdapter.PackageFilter.PENDING);
        tab.setText(R.string.pending);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setTag(PackageAdapter.PackageFilter.DELIVERED);
        tab.setText(R.string.delivered_s);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setTag(PackageAdapter.PackageFilter.ARCHIVED);
        tab.setText(R.string.archived);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setTag(PackageAdapter.PackageFilter.LOST);
        tab.setText(R.string.lost);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setTag(PackageAdapter.PackageFilter.ALL);
        tab.setText(R.string.all);
        tabLayout.addTab(tab);

        // addOnTabSelectedListener skips a listener already added, so repeated onViewReady calls
        // on the same TabLayout don't add this fragment twice.
        tabLayout.addOnTabSelectedListener(this);

        if(ConfigUtils.isDarkModeEnabled(view.getContext())) {
            // The same white is used for normal and selected text, so in dark mode the selected
            // tab is not marked by text color.
            int color = view.getContext().getResources().getColor(R.color.white);
            tabLayout.setTabTextColors(color, color);
        }
    }

    @Override
    public PackageAdapter createAdapter(Context context) {
        // The first call builds the adapter. Later calls point allPackages at the current items
        // and rerun the filter with the last query. In both cases the search text and status
        // filter still apply to fresh data.
        if(adapter == null) {
            adapter = new PackageAdapter(context, DataManager.getInstance().currentGroup.items, this, this);
            adapter.filter(adapter.query);
            return adapter;
        } else {
            adapter.allPackages = DataManager.getInstance().currentGroup.items;
            adapter.filter(adapter.query);
            return adapter;
        }
    }

    @Override
    public void loadData() {
        // The flag is set before the task starts and PackagesLoadListener clears it when the pass
        // ends, so a refresh asked for while one runs is skipped.
        if(!loadStarted) {
            loadStarted = true;
            DataManager dataManager = DataManager.getInstance();
            PackagesFetchCallback callback = new PackagesFetchCallback(this);
            new DataManager.ClearCacheTask(dataManager, callback, true).execute();
        }
    }

    @Override
    public void onStateChanged(boolean newData) {
        // The newData argument is ignored. The list is rebuilt either way.
        recyclerView.setAdapter(createAdapter(getContext()));
        // Loading is cleared once the rebuilt list is attached.
        setLoading(false);
    }

    @Override
    public Bundle getAddItemArgs() {
        Bundle bundle = new Bundle();
        bundle.putInt("argument.action", ManageModelActivity.Action.ADD_PACKAGE.value);
        return bundle;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filtering runs on every keystroke; returning false leaves SearchView's default handling
        // in place.
        if(recyclerView.getAdapter() != null)
            ((PackageAdapter) recyclerView.getAdapter()).filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting adds nothing, since filtering already happened as the text changed.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Details are opened by the tracking code from the row's tag together with the current
        // group id.
        PackageUtils.openPackageDetails(getContext(), (String) v.getTag(R.id.TAG_TRACKING_CODE), DataManager.getInstance().currentGroupId);
    }

    @Override
    public boolean onLongClick(View v) {
        if(SnackbarHelper.busy)
            return true;

        PackageModel packageItem = DataManager.getInstance().findPackage((String) v.getTag(R.id.TAG_TRACKING_CODE));
        // An unknown tracking code opens nothing, but the long press is still consumed.
        if(packageItem != null) {
            // The current group id is stamped on the item before the dialog opens, so the item
            // passed to SavePackageTask carries it.
            packageItem.groupId = DataManager.getInstance().currentGroupId;
            new PackageOptionsDialog(v.getContext(), packageItem).create().show();
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        // The "argument.logout" key is removed before the dialog shows, so the same arguments
        // trigger it only once. On that pass the list is not refreshed.
        if (getActivity() != null && args != null && args.containsKey("argument.logout")) {
            args.remove("argument.logout");
            ((MainActivity) getActivity()).showConfirmDialog();
        } else {
            // Otherwise the adapter is rebound to the current items and loading is cleared.
            recyclerView.setAdapter(createAdapter(getContext()));
            setLoading(false);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Nothing to do.
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Nothing to do.
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if(tab.getTag() != null) {
            statusFilter = (PackageAdapter.PackageFilter) tab.getTag();
            // The status filter is stored on the adapter and then rerun with the current query, so
            // both constraints hold together.
            adapter.filter = statusFilter;
            adapter.filter(adapter.query);
        }
    }

    public class PackageOptionsDialog extends HtmlMessageBuilder
            implements DialogInterface.OnClickListener {

        public final PackageModel packageItem;
        /**
         * Anyone holding the dialog, such as the listeners it is passed to, can reach the outer
         * fragment through this field.
         */
        public final PackagesFragment packagesFragment = PackagesFragment.this;

        public PackageOptionsDialog(Context context, PackageModel packageItem) {
            super(context);
            this.packageItem = packageItem;
            setTitle(packageItem.name);
        }

        @Override
        public AlertDialog create() {
            // The label follows the item's own archived flag, which the option toggles.
            int archiveOptionResource = packageItem.isArchived ? R.string.unarchive : R.string.archive;
            String[] options = new String[] {
                    getString(R.string.remove),
                    getString(R.string.edit),
                    getString(archiveOptionResource) };

            setItems(options, this);
            return super.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The indices follow the option order in create(): 0 is remove, 1 is edit, 2 is archive
            // toggle.
            switch (which) {
                case 0:
                    // Yes and no are both handled by a PackageDeleteListener that is given this
                    // dialog.
                    PackageDeleteListener listener = new PackageDeleteListener(this);
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.are_you_sure)
                            .setPositiveButton(R.string.yes, listener)
                            .setNegativeButton(R.string.no, listener)
                            .show();
                    break;
                case 1:
                    Bundle args = new Bundle();
                    args.putInt("argument.action", ManageModelActivity.Action.EDIT_PACKAGE.value);
                    // The edit screen finds the package by its tracking code.
                    args.putString("argument.trackingCode", packageItem.trackingCode);
                    if(getActivity() != null)
                        ((MainActivity) getActivity()).openManageModel(args);
                    break;
                case 2:
                    // Loading is shown before the task starts.
                    setLoading(true);
                    PackagesRefreshCallback callback = new PackagesRefreshCallback(this);
                    // Toggle the archived state and save it
                    packageItem.isArchived = !packageItem.isArchived;
                    // The whole item is saved, and PackagesRefreshCallback receives the result.
                    new DataManager.SavePackageTask(callback).execute(packageItem);
                    break;
            }
            // The options dialog is dismissed after any choice, including an index that no case
            // matches.
            dialog.dismiss();
        }
    }
}
