/*
 * The main screen. It hosts one fragment at a time and ties the shared DataManager state, the
 * group spinner and the background work together. onCreate builds the toolbar, the buttons, the TV
 * option column and the spinner, then acts on a parcel or an invite passed in the intent. onStart
 * and onStop register and remove the broadcast receiver and the refresh listener as a pair, so
 * both exist only while the screen is visible. The menu, search, refresh, add and back handling
 * all act on currentFragment and addItemArgs. The static helpers schedule TrackingWorker through
 * WorkManager.
 */
package com.db.rastreioshare;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.db.rastreioshare.fragment.CategoriesFragment;
import com.db.rastreioshare.fragment.GroupsFragment;
import com.db.rastreioshare.fragment.PackagesFragment;
import com.db.rastreioshare.fragment.SettingsFragment;
import com.db.rastreioshare.receiver.TrackingReceiver;
import com.db.rastreioshare.service.TrackingWorker;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import app.data.DataManager;
import app.tracking2.CircleTransform;
import app.tracking2.ConfigUtils;
import app.tracking2.PackageUtils;
import app.tracking2.SnackbarHelper;
import app.ui.callbacks.BaseFragment;
import app.ui.callbacks.BaseListFragment;
import app.ui.list.ButtonAdapter;
import app.ui.list.GroupSpinnerAdapter;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.ClickForwardListener;
import app.ui.listeners.JoinGroupConfirmListener;
import app.ui.listeners.NoOpAdsInitListener;
import app.ui.listeners.RefreshRunnable;
import app.ui.listeners.SignOutDialogListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Main screen: hosts the packages, categories, groups and settings fragments, switches the current
 * group and schedules the background tracking.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        SearchView.OnQueryTextListener, AdapterView.OnItemSelectedListener,
        DataManager.StateListener {

    /**
     * The request code under which openManageModel starts ManageModelActivity.
     */
    public static final int REQUEST_CODE = 1;

    public BaseFragment currentFragment;
    public MenuItem searchMenuItem;
    public MenuItem settingsMenuItem;
    public MenuItem refreshMenuItem;
    public View addItemButton;
    public View tvOptionsView;
    public View rootView;
    /**
     * The arguments the add button passes to ManageModelActivity, set by the shown list fragment.
     */
    public Bundle addItemArgs = new Bundle();
    public Spinner groupSpinner;
    public GroupSpinnerAdapter groupAdapter;
    /**
     * A single receiver instance, so onStop unregisters exactly the object that onStart
     * registered.
     */
    public final TrackingReceiver trackingReceiver = new TrackingReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        rootView = findViewById(R.id.main_root);
        addItemButton = findViewById(R.id.main_add_item);
        addItemButton.setOnClickListener(this);
        findViewById(R.id.main_packages).setOnClickListener(this);
        findViewById(R.id.main_categories).setOnClickListener(this);
        findViewById(R.id.main_groups).setOnClickListener(this);

        // Starts the ads SDK with a listener that ignores the outcome.
        MobileAds.initialize(this, NoOpAdsInitListener.INSTANCE);

        // Opened again without the splash screen (the dark mode restart), it sets the data up
        // itself; otherwise this only replaces the stored context.
        DataManager.initialize(this);
        DataManager dataManager = DataManager.getInstance();
        // The user's photo, cropped to a circle.
        new Picasso.Builder(this).build().load(dataManager.currentUserInfo.imageUri)
                .transform(new CircleTransform()).into((ImageView) findViewById(R.id.main_user_photo));

        // Position 0 is the user's own list; the spinner starts at the current group.
        groupSpinner = findViewById(R.id.main_group_spinner);
        groupAdapter = new GroupSpinnerAdapter(this, dataManager.groups);
        groupSpinner.setAdapter(groupAdapter);
        // indexOf returns -1 when the current group is not found (the user's own list), so adding
        // 1 selects position 0. A group at list index 2 becomes spinner position 3.
        groupSpinner.setSelection(dataManager.groups.indexOf(dataManager.findGroup(dataManager.currentGroupId)) + 1);
        groupSpinner.setOnItemSelectedListener(this);

        // TV options: a column of buttons replaces the menu and the bottom buttons.
        tvOptionsView = findViewById(R.id.main_tv_options_container);
        if (SnackbarHelper.isTvMode) {
            findViewById(R.id.main_bottom_buttons).setVisibility(View.GONE);
            tvOptionsView.setVisibility(View.VISIBLE);
            findViewById(R.id.main_tv_add_item).setOnClickListener(new ClickForwardListener(this));

            RecyclerView tvOptions = findViewById(R.id.main_tv_options);
            tvOptions.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // Each pair holds an action and its icon, and the list order is the order of the
            // buttons. onClick tells these rows apart by their TAG_BUTTON_ACTION tag, not by view
            // id.
            List<Pair<ButtonAdapter.ButtonAction, Integer>> options = new ArrayList<>();
            options.add(new Pair<>(ButtonAdapter.ButtonAction.PACKAGES, R.drawable.ic_truck));
            options.add(new Pair<>(ButtonAdapter.ButtonAction.CATEGORIES, R.drawable.ic_categories_list));
            options.add(new Pair<>(ButtonAdapter.ButtonAction.GROUPS, android.R.drawable.ic_menu_myplaces));
            options.add(new Pair<>(ButtonAdapter.ButtonAction.REFRESH, R.drawable.ic_refresh_black));
            options.add(new Pair<>(ButtonAdapter.ButtonAction.SETTINGS, android.R.drawable.ic_menu_preferences));
            tvOptions.setAdapter(new ButtonAdapter(options, this));
        }

        // After a recreation the fragment manager restores the previous fragment, so a new one is
        // added only on the first creation.
        if (savedInstanceState == null) {
            showFragment(new PackagesFragment());
        }

        // A parcel passed on by the splash screen (from a notification) opens at once.
        Intent intent = getIntent();
        if (intent.hasExtra("argument.package.trackingCode")) {
            PackageUtils.openPackageDetails(this, intent.getStringExtra("argument.package.trackingCode"),
                    intent.getStringExtra("argument.package.groupId"));
        }
        // An invite link's group is joined only after the user confirms.
        if (intent.getStringExtra("argument.groupId") != null) {
            // One listener handles both buttons and decides by the button code, so only "yes"
            // starts the join.
            JoinGroupConfirmListener listener = new JoinGroupConfirmListener(this,
                    intent.getStringExtra("argument.groupId"), intent.getStringExtra("argument.inciteToke"));
            new AlertDialog.Builder(this)
                    .setMessage(R.string.main_join_group_question)
                    .setPositiveButton(R.string.yes, listener)
                    .setNegativeButton(R.string.no, listener)
                    .show();
        }

        // Posted, so the refresh runs later on the UI thread, after onCreate has returned and the
        // views are attached.
        rootView.post(new RefreshRunnable(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The worker's broadcast refreshes the lists while this screen is open.
        registerReceiver(trackingReceiver, new IntentFilter("com.db.rastreioshare.PackagesUpdated"));
        DataManager dataManager = DataManager.getInstance();
        // The contains check keeps repeated onStart calls from adding this screen twice, which
        // would double every onStateChanged call.
        if (!dataManager.refreshListeners.contains(this)) {
            dataManager.refreshListeners.add(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart. A receiver left registered after onStop would leak, and a second
        // registerReceiver call in the next onStart would register it again.
        unregisterReceiver(trackingReceiver);
        DataManager.getInstance().refreshListeners.remove(this);
    }

    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        searchMenuItem = menu.findItem(R.id.main_action_search);
        settingsMenuItem = menu.findItem(R.id.main_action_settings);
        refreshMenuItem = menu.findItem(R.id.main_action_refresh);
        ((SearchView) searchMenuItem.getActionView()).setOnQueryTextListener(this);
        // The fragment may have resumed before the menu existed.
        searchMenuItem.setVisible(currentFragment instanceof SearchView.OnQueryTextListener);
        settingsMenuItem.setVisible(!(currentFragment instanceof SettingsFragment));
        // Refresh is visible only for list fragments, which keeps the BaseListFragment cast in
        // onOptionsItemSelected valid.
        refreshMenuItem.setVisible(currentFragment instanceof BaseListFragment);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The refresh item can be chosen only while it is visible, that is, while currentFragment
        // is a BaseListFragment.
        if (id == R.id.main_action_settings) {
            showFragment(new SettingsFragment());
        } else if (id == R.id.main_action_refresh) {
            ((BaseListFragment) currentFragment).onRefresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Bottom buttons match by view id and TV option rows match by action tag; the add button
        // is checked first.
        Object action = v.getTag(R.id.TAG_BUTTON_ACTION);
        if (id == R.id.main_add_item) {
            openManageModel(addItemArgs);
        } else if (id == R.id.main_packages || action == ButtonAdapter.ButtonAction.PACKAGES) {
            showFragment(new PackagesFragment());
        } else if (id == R.id.main_categories || action == ButtonAdapter.ButtonAction.CATEGORIES) {
            showFragment(new CategoriesFragment());
        } else if (id == R.id.main_groups || action == ButtonAdapter.ButtonAction.GROUPS) {
            showFragment(new GroupsFragment());
        } else if (action == ButtonAdapter.ButtonAction.SETTINGS) {
            showFragment(new SettingsFragment());
        } else if (action == ButtonAdapter.ButtonAction.REFRESH) {
            ((BaseListFragment) currentFragment).onRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        // The categories fragment goes up its tree first; only at the top does back leave.
        if (currentFragment == null || currentFragment.navigateUp()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A false result, when the fragment does not handle search, leaves the SearchView to its
        // default handling.
        return currentFragment instanceof SearchView.OnQueryTextListener
                && ((SearchView.OnQueryTextListener) currentFragment).onQueryTextSubmit(query);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return currentFragment instanceof SearchView.OnQueryTextListener
                && ((SearchView.OnQueryTextListener) currentFragment).onQueryTextChange(query);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The item id is the group's hash; 0 selects the user's own list.
        DataManager.getInstance().selectGroupByHash(id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onStateChanged(boolean newData) {
        // The groups may have been reloaded or the current one changed.
        DataManager dataManager = DataManager.getInstance();
        // The adapter is refreshed first so its positions match the reloaded groups; the selection
        // is then recomputed with the same +1 offset as in onCreate.
        groupAdapter.notifyDataSetChanged();
        groupSpinner.setSelection(dataManager.groups.indexOf(dataManager.findGroup(dataManager.currentGroupId)) + 1);
    }

    public final void showFragment(BaseFragment fragment) {
        // replace removes whatever fragment is in the container. Nothing goes on the back stack,
        // so back never returns to an earlier fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commit();
    }

    public final void showConfirmDialog() {
        // The same listener receives both buttons of the sign-out prompt.
        SignOutDialogListener listener = new SignOutDialogListener(this);
        new AlertDialog.Builder(this)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .show();
    }

    public final void openManageModel(Bundle args) {
        Intent intent = new Intent(this, ManageModelActivity.class);
        // NO_ANIMATION suppresses the window transition; the result comes back under REQUEST_CODE.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtras(args);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Reschedules the tracking at the saved update interval.
     */
    public static void applySettings(Context context) {
        schedulePackageTracking(context);
    }

    /**
     * Does the same as applySettings: both replace the periodic schedule instead of running the
     * worker once.
     */
    public static void runTracking(Context context) {
        schedulePackageTracking(context);
    }

    public static void runTrackingOnce(Context context) {
        // A single run outside the periodic schedule. It is not unique work, so repeated calls can
        // queue several runs.
        getWorkManager(context).enqueue(OneTimeWorkRequest.from(TrackingWorker.class));
    }

    /**
     * Replaces the periodic tracking work, which runs now and then every update interval.
     */
    public static void schedulePackageTracking(Context context) {
        // The interval is in minutes; WorkManager raises any value below its 15-minute minimum up
        // to that minimum.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(TrackingWorker.class,
                ConfigUtils.getUpdateInterval(context), TimeUnit.MINUTES).build();
        // REPLACE cancels existing work under the "TrackingWorker" name, so only one periodic
        // schedule exists and a changed interval takes effect.
        getWorkManager(context).enqueueUniquePeriodicWork("TrackingWorker",
                ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    /**
     * Without a manifest merger WorkManager's own initializer is not declared, so it is set up
     * here on first use.
     */
    private static WorkManager getWorkManager(Context context) {
        try {
            // initialize throws IllegalStateException on every call after the first, and the catch
            // swallows it, so this method can be called before every enqueue.
            WorkManager.initialize(context.getApplicationContext(), new Configuration.Builder().build());
        } catch (IllegalStateException e) {
            // Already initialized.
        }
        return WorkManager.getInstance(context);
    }

    /**
     * Carries the activity into the join-group task, which shows progress and the result on it.
     */
    public static class ActivityCallback implements DataManager.JoinCallback {
        public final MainActivity activity;

        public ActivityCallback(MainActivity activity) {
            this.activity = activity;
        }
    }
}
