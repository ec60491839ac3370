/*
 * Shows one tracked package: its details, its event list and the actions that work on it (refresh,
 * share, copy, edit, delete, open the carrier's site). onCreate finds the package model by the
 * tracking code and group id extras, first in DataManager and then in the offline store, and
 * merges newer cached events into it. bindPackageDetails fills the header views from that model,
 * and the event adapter reads the same model. Refreshes run as an UpdatePackageEventsTask that
 * calls back onUpdateResult, while DataManager state changes arrive through onStateChanged; both
 * redraw from the same shared packageData. The activity is registered in
 * DataManager.refreshListeners from onCreate until onDestroy.
 */
package com.db.rastreioshare;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.PackageDeleteListener;
import app.ui.listeners.ReasonSnackbarListener;
import app.ui.list.ButtonAdapter;
import app.ui.list.PackageEventAdapter;
import app.data.DataManager;
import app.data.GroupDataManager;
import app.group.model.Category;
import app.group.model.Group;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import app.tracking2.ConfigUtils;
import app.tracking2.EventStatusUtils;
import app.tracking2.HtmlMessageBuilder;
import app.tracking2.OfflineDataUtils;
import app.tracking2.PackageUtils;
import app.tracking2.SnackbarHelper;
import app.api.ServiceCode;
import app.api.TrackingResult;
import app.util.JsonStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show package details
 */
public class ShowPackageActivity extends BaseActivity implements View.OnClickListener,
        DataManager.StateListener, SwipeRefreshLayout.OnRefreshListener, DataManager.UpdateCallback {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Holds the package events. onUpdateResult and onStateChanged both call notifyDataSetChanged
     * on its adapter after packageData changes.
     */
    public RecyclerView recyclerView;
    /**
     * The single model every method reads. The event adapter is built over this same object, so
     * changes to its events list show up after a notifyDataSetChanged.
     */
    public PackageModel packageData;
    public View emptyView;
    public View progressView;
    public AdView adView;
    /**
     * Set in bindPackageDetails. The hide/show tracking code menu item reads its current text to
     * decide which way to toggle.
     */
    public TextView trackingCodeSmall;

    /* Activity lifecycle */
    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_package);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // The tracking-code extra is required here; the group id extra may be missing, in which
        // case groupId is null.
        if (intent == null || intent.getExtras() == null
                || !intent.getExtras().containsKey("argument.package.trackingCode")) {
            return;
        }

        findViewById(R.id.tracking_code_container).setOnClickListener(this);

        String trackingCode = intent.getExtras().getString("argument.package.trackingCode");
        String groupId = intent.getExtras().getString("argument.package.groupId");

        Log.d("ShowPackageActivity", "Searching package for groupId = '" + groupId + "' with trackingCode = '" + trackingCode + "'");

        // The in-memory group data is searched first, and the offline copy is used only when that
        // finds nothing.
        packageData = DataManager.getInstance().findPackageInGroup(trackingCode, groupId);
        if (packageData == null) {
            packageData = OfflineDataUtils.findPackage(this, trackingCode, groupId);
        }

        if (packageData == null) {
            if (ConfigUtils.isDeveloperMode(this)) {
                Toast.makeText(this, "Package not found for groupId = '" + groupId + "' with trackingCode = '" + trackingCode + "'", Toast.LENGTH_LONG).show();
            }
            Log.d("ShowPackageActivity", "Package not found for groupId = '" + groupId + "' with trackingCode = '" + trackingCode + "'");
            finish();
            return;
        }

        // The offline copy is read again to merge edits. For example, with 3 events in memory and
        // 5 in the cache, the 5 cached events replace them; with equal counts, nothing is merged.
        PackageModel cachedPackage = OfflineDataUtils.findPackage(this, trackingCode, groupId);
        // Apply updates and new events when returning from the editing screen
        if (cachedPackage != null && cachedPackage.events.size() > packageData.events.size()) {
            // Copy only the events and dates, not the whole cached package
            packageData.events.clear();
            packageData.events.addAll(cachedPackage.events);

            if (cachedPackage.postedAt != null) {
                packageData.postedAt = cachedPackage.postedAt;
            }

            // isDelivered is always taken from the cache, while the dates are copied only when the
            // cache has a non-null value, so a known date is never cleared.
            packageData.isDelivered = cachedPackage.isDelivered;

            if (cachedPackage.updatedAt != null) {
                packageData.updatedAt = cachedPackage.updatedAt;
            }
        }

        // Ads
        adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        // The groupId from the intent is stored on the model. refreshPackage, bindPackageDetails
        // and openEditScreen all read it, so it must be set before bindPackageDetails runs.
        packageData.groupId = groupId;

        // This call must come before any menu action, because it assigns trackingCodeSmall, which
        // the toggle menu item reads.
        bindPackageDetails();

        emptyView = findViewById(R.id.empty_view);
        recyclerView = findViewById(R.id.packages_events);

        recyclerView.setHasFixedSize(false);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        PackageEventAdapter mAdapter = new PackageEventAdapter(this, packageData);
        recyclerView.setAdapter(mAdapter);
        // The empty view shows only when the adapter exists and reports zero events.
        emptyView.setVisibility(recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);

        progressView = findViewById(R.id.package_progress);

        setTitle(packageData.trackingCode);

        DataManager dataManager = DataManager.getInstance();
        // The contains check keeps the listener from being added twice, so each DataManager
        // notification reaches this screen only once.
        if (!dataManager.refreshListeners.contains(this)) {
            dataManager.refreshListeners.add(this);
        }

        // TV options
        if (SnackbarHelper.isTvDevice) {
            findViewById(R.id.tv_options_container).setVisibility(View.VISIBLE);

            RecyclerView tvOptions = findViewById(R.id.tv_options);
            tvOptions.setHasFixedSize(true);
            tvOptions.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

            // The buttons appear in list order. ButtonAdapter uses this activity as the click
            // listener, and onClick reads the action back from the view's TAG_BUTTON_ACTION tag.
            List<Pair<ButtonAdapter.ButtonAction, Integer>> options = new ArrayList<>();
            options.add(new Pair<>(ButtonAdapter.ButtonAction.REFRESH, R.drawable.ic_refresh_black));
            options.add(new Pair<>(ButtonAdapter.ButtonAction.SHARE, R.drawable.ic_share_black));
            options.add(new Pair<>(ButtonAdapter.ButtonAction.COPY, R.drawable.ic_copy));
            options.add(new Pair<>(ButtonAdapter.ButtonAction.EDIT, R.drawable.ic_edit));
            options.add(new Pair<>(ButtonAdapter.ButtonAction.DELETE, R.drawable.ic_delete));
            options.add(new Pair<>(ButtonAdapter.ButtonAction.OPEN_SITE, R.drawable.ic_www));
            tvOptions.setAdapter(new ButtonAdapter(options, this));
        } else {
            findViewById(R.id.tv_options_container).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.packages_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops DataManager from calling back into a destroyed activity.
        DataManager.getInstance().refreshListeners.remove(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_copy) {
            // emptyView only serves as the anchor for the result snackbar.
            copyTrackingCode(emptyView);
        } else if (id == R.id.action_toggle_tracking_code) {
            // The masked form is recognised by its " - - " separator, so a tracking code that
            // itself contains that text would always be treated as masked.
            if (trackingCodeSmall.getText().toString().contains(" - - ")) {
                trackingCodeSmall.setText(packageData.trackingCode);
                item.setTitle(R.string.hide_tracking_code);
            } else {
                // The masked form keeps the first and last two characters, so "AB123456789BR"
                // becomes "AB - - BR". This assumes the code has at least two characters.
                int length = packageData.trackingCode.length();
                trackingCodeSmall.setText(packageData.trackingCode.substring(0, 2) + " - - "
                        + packageData.trackingCode.substring(length - 2, length));
                item.setTitle(R.string.show_tracking_code);
            }
        } else if (id == R.id.action_share_image) {
            sharePackageImage();
        } else if (id == R.id.action_share_text) {
            sharePackageText();
        } else if (id == R.id.action_refresh) {
            progressView.setVisibility(View.VISIBLE);
            refreshPackage();
        } else if (id == R.id.action_delete) {
            confirmDelete();
        } else if (id == R.id.action_edit) {
            openEditScreen();
        } else if (id == R.id.action_show_site) {
            openDeliveryCompanySite();
        }

        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Views without the action tag come from this activity's own layout; of those, only the
        // tracking code container is handled here.
        Object tag = view.getTag(R.id.TAG_BUTTON_ACTION);

        if (tag == null) {
            if (view.getId() == R.id.tracking_code_container) {
                copyTrackingCode(view);
            }
            return;
        }

        // The tag is always set by ButtonAdapter to a ButtonAction, so the cast relies on that.
        ButtonAdapter.ButtonAction action = (ButtonAdapter.ButtonAction) tag;

        switch (action) {
            case REFRESH:
                progressView.setVisibility(View.VISIBLE);
                refreshPackage();
                break;
            case SHARE:
                new ShareOptionsDialog(this).show();
                break;
            case COPY:
                copyTrackingCode(view);
                break;
            case EDIT:
                openEditScreen();
                break;
            case DELETE:
                confirmDelete();
                break;
            case OPEN_SITE:
                openDeliveryCompanySite();
                break;
        }
    }

    // Dialogs
    public class ShareOptionsDialog extends HtmlMessageBuilder
            implements DialogInterface.OnClickListener {

        public ShareOptionsDialog(Context context) {
            super(context);
            setTitle(getString(R.string.share_by));
        }

        @Override
        public AlertDialog create() {
            // Item order must match the indices in onClick below: 0 shares the image and 1 shares
            // the text.
            setItems(new String[]{
                    getString(R.string.share_image),
                    getString(R.string.share_text)
            }, this);
            return super.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    sharePackageImage();
                    break;
                case 1:
                    sharePackageText();
                    break;
            }
        }
    }

    // Implementation
    public final void refreshPackage() {
        DataManager manager = DataManager.getInstance();
        // An empty groupId selects DataManager's current group; otherwise the group is looked up
        // by id in groupsById.
        GroupDataManager group = TextUtils.isEmpty(packageData.groupId) ? manager.currentGroup : manager.groupsById.get(packageData.groupId);
        // The result arrives in onUpdateResult, which also hides the progress view.
        new DataManager.UpdatePackageEventsTask(group, packageData, this).execute();
    }

    /**
     * Fills the header from packageData and hides each view whose text is empty. It runs at
     * creation and again on every onStateChanged. Only originCountry and postedInDeviceCountry are
     * stored back on the model; the category found here is not.
     */
    public final void bindPackageDetails() {
        // Package details
        TextView nameView = findViewById(R.id.package_name);
        TextView categoryView = findViewById(R.id.package_category);
        TextView groupView = findViewById(R.id.package_group);
        TextView typeView = findViewById(R.id.package_type);
        TextView daysView = findViewById(R.id.package_days_in_transit);
        trackingCodeSmall = findViewById(R.id.tracking_code_small);
        TextView country = findViewById(R.id.package_country);

        trackingCodeSmall.setText(packageData.trackingCode);
        setTextOrHide(nameView, packageData.name);

        Category category = packageData.category;
        // When the model has no Category object but does have a categoryId, the category is
        // resolved from the stored categories JSON.
        if (category == null) {
            String categoryId = packageData.categoryId;
            if (!TextUtils.isEmpty(categoryId)) {
                // Look the category up in the offline categories data
                JSONObject categoriesData = JsonStorage.load(this, "/categories_data.json");
                List<Category> categories = new ArrayList<>();
                if (categoriesData != null) {
                    try {
                        JSONArray jsonArray = categoriesData.getJSONArray("categories");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = (JSONObject) jsonArray.get(i);
                            // Each field is read by passing both a short key and a long key.
                            // Entries without an id are skipped.
                            String itemId = JsonStorage.readString(item, "i", "id");
                            String itemName = JsonStorage.readString(item, "n", "name");
                            String parentId = JsonStorage.readString(item, "p", "parentCategoryId");
                            if (!TextUtils.isEmpty(itemId)) {
                                categories.add(new Category(itemId, itemName, parentId, false));
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("OfflineDataUtils", "Error reading categories from cache", e);
                    }
                }
                // The first category whose id matches wins. updateSortKeys prepares the sortKey
                // that is then shown as the category text.
                for (Category candidate : categories) {
                    if (categoryId.equals(candidate.id)) {
                        category = candidate;
                        category.updateSortKeys();
                        break;
                    }
                }
            }
        }
        // With no category found, an empty string hides the category view.
        setTextOrHide(categoryView, category != null ? category.sortKey : "");

        Group group = TextUtils.isEmpty(packageData.groupId) ? null : DataManager.getInstance().findGroup(packageData.groupId);
        setTextOrHide(groupView, group != null ? group.name : "");

        // When correiosCode is set, it takes precedence over trackingCode for classification.
        String trackingCode = TextUtils.isEmpty(packageData.correiosCode) ? packageData.trackingCode : packageData.correiosCode;

        String typeText;
        // The type label is chosen in order: any of the four code families counts as
        // international; otherwise a valid object code is classified by its prefix; anything else
        // gets an empty label, which hides the view.
        if (PackageUtils.isInternationalCode(trackingCode) || PackageUtils.isForeignPostalCode(trackingCode)
                || PackageUtils.isCourierCode(trackingCode) || PackageUtils.isExpressCode(trackingCode)) {
            typeText = getResources().getString(R.string.international_object);
        } else if (TrackingResult.ObjectCodeValidator.isValid(trackingCode)) {
            // A valid code starting with 'L' that does not end in "BR" is labelled as the prime
            // import method.
            if (trackingCode.charAt(0) == 'L' && !trackingCode.endsWith("BR")) {
                typeText = getString(R.string.method_prime_import);
            } else {
                ServiceCode code = ServiceCode.UNKNOWN;
                try {
                    // The first two letters are taken as an enum constant name. valueOf throws for
                    // a name with no constant, so the code stays UNKNOWN and the label stays
                    // empty.
                    code = ServiceCode.valueOf(trackingCode.substring(0, 2));
                } catch (Exception ignored) {
                }
                if (code != ServiceCode.UNKNOWN) {
                    typeText = code.description;
                } else {
                    typeText = "";
                }
            }
        } else {
            typeText = "";
        }
        setTextOrHide(typeView, typeText);

        // The transit days text comes from the model's own day count.
        setTextOrHide(daysView, EventStatusUtils.getTransitDaysText(this, packageData.getDaysInTransit()));

        // originCountry is computed once per model and then reused; postedInDeviceCountry is set
        // together with it.
        if (packageData.originCountry == null) {
            // An empty origin stays empty for status values without a case below, which later
            // hides the country row.
            String pendingCountry = "";

            Log.d("PackageUIUtils", "delivery company: " + packageData.status);
            // Other companies give an empty note.
            switch (packageData.status) {
                case CORREIOS:
                    String code = TextUtils.isEmpty(packageData.correiosCode) ? packageData.trackingCode : packageData.correiosCode;

                    Log.d("PackageUIUtils", "trackingCode: " + code);

                    // Only codes longer than two characters that end in two letters are read.
                    // Those letters are used as a region code, so a code ending in "CN" yields
                    // that region's name in the device language.
                    if (code.length() > 2) {
                        String lastLetters = code.substring(code.length() - 2);
                        if (Character.isLetter(lastLetters.charAt(0))
                                && Character.isLetter(lastLetters.charAt(1))) {
                            pendingCountry = new Locale("", lastLetters).getDisplayCountry();
                        }
                    }
                    break;
                case SEQUOIA:
                case SEQUOIA_TEXLOG:
                    // These two statuses always get the display name of region "BR".
                    pendingCountry = new Locale("", "BR").getDisplayCountry();
                    break;
            }

            packageData.originCountry = pendingCountry;
            // Both values are compared as display names in the current default locale.
            packageData.postedInDeviceCountry = pendingCountry.equals(Locale.getDefault().getDisplayCountry());
        }
        // setTextOrHide hides only the text view, so the whole country row is hidden here as well
        // when the origin is empty.
        if (!setTextOrHide(country, packageData.originCountry)) {
            findViewById(R.id.package_country_container).setVisibility(View.GONE);
        }

        // Last Status
        AppCompatImageView iconView = findViewById(R.id.package_icon);
        PackageEvent.EventType lastEventType = packageData.getLastStatus();
        // With no last status, a question mark icon is shown instead.
        if (lastEventType != null) {
            // postedInDeviceCountry, derived above, feeds the status icon.
            EventStatusUtils.setStatusIcon(iconView, lastEventType, packageData.postedInDeviceCountry, true);
        } else {
            SnackbarHelper.setIconResource(findViewById(R.id.package_icon), R.drawable.ic_question, true, false);
        }

        // In developer mode, tapping the status icon shows a snackbar through
        // ReasonSnackbarListener.
        if (ConfigUtils.isDeveloperMode(this)) {
            iconView.setClickable(true);
            iconView.setOnClickListener(new ReasonSnackbarListener(this));
        }
    }

    /**
     * Copies the full tracking code even while the header shows it masked. The view argument is
     * only the snackbar anchor.
     */
    public final void copyTrackingCode(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("trackingCode", packageData.trackingCode);
            clipboard.setPrimaryClip(clip);
            SnackbarHelper.makeSnackbar(view, R.string.tracking_code_copied, Snackbar.LENGTH_SHORT).show();
        } else {
            SnackbarHelper.makeSnackbar(view, R.string.text_copy_fail, Snackbar.LENGTH_SHORT).show();
        }
    }

    public final void sharePackageImage() {
        // The ad is hidden while main_view is drawn so it does not end up in the image, and shown
        // again right afterwards.
        adView.setVisibility(View.GONE);

        View view = findViewById(R.id.main_view);
        // The bitmap takes main_view's current laid-out size.
        Bitmap bitmapToShare = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapToShare);
        view.draw(canvas);

        adView.setVisibility(View.VISIBLE);

        File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (path != null) {
            try {
                // The same file name is reused, so each share overwrites the last image.
                File file = new File(path.getAbsolutePath() + "/image.jpg");

                if (!file.exists() && !file.createNewFile()) {
                    SnackbarHelper.makeSnackbar(view, R.string.fail_sharing_image, Snackbar.LENGTH_SHORT).show();
                    return;
                }

                try (FileOutputStream stream = new FileOutputStream(file)) {
                    bitmapToShare.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }

                // start share dialog
                Uri uri = FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        file);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, packageData.trackingCode);
                // The read grant lets the receiving app open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Control returns here only on success; a null pictures directory or any exception
                // falls through to the failure snackbar below.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_by)));
                return;
            } catch (Exception e) {
                Log.e("ShowPackageActivity", "Generating image to share", e);
            }
        }

        // Exception or failing to write the file
        SnackbarHelper.makeSnackbar(view, R.string.fail_sharing_image, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Builds a plain-text summary, one item per line: the name, the category sortKey, the
     * formatted tracking code line, then the last event's location, status text and details. When
     * the name is empty, the text begins with a newline.
     */
    public final void sharePackageText() {
        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(packageData.name)) {
            builder.append(packageData.name);
        }
        if (packageData.category != null && !TextUtils.isEmpty(packageData.category.sortKey)) {
            builder.append("\n");
            builder.append(packageData.category.sortKey);
        }
        builder.append("\n");
        builder.append(getString(R.string.text_package_tracking, packageData.trackingCode));

        PackageEvent event = packageData.getLastEvent();

        if (event != null) {
            builder.append("\n").append(event.location);
            builder.append("\n").append(EventStatusUtils.getStatusText(this, event));
            if (!TextUtils.isEmpty(event.details)) {
                builder.append("\n").append(event.details);
            }
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_by)));
    }

    public final void openDeliveryCompanySite() {
        // Any exception from startActivity, such as when no app can handle the link, sets success
        // to false so the failure snackbar shows.
        boolean success = true;
        // For this status the raw trackingCode goes into the link; for every other status, the
        // code must first pass the object code validator.
        if (packageData.status == PackageModel.PackageStatus.SEQUOIA) {
            try {
                String url = "https://tools.example/get-to-post-util/topost.html?s=https://portal.texlog.com.br/rastreamento/rastrear.php&remessa="
                        + packageData.trackingCode + "&pg=rastreamento_geral";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Log.e("PackageUtils", "Error opening delivery company site", e);
                success = false;
            }
        } else {
            String code = TextUtils.isEmpty(packageData.correiosCode) ? packageData.trackingCode : packageData.correiosCode;
            if (TrackingResult.ObjectCodeValidator.isValid(code)) {
                try {
                    String url = "https://tools.example/get-to-post-util/topost.html?s=https://www2.correios.com.br/sistemas/rastreamento/resultado.cfm&acao=track&objetos="
                            + code;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("PackageUtils", "Error opening delivery company site", e);
                    success = false;
                }
            } else {
                // An invalid code opens nothing and only shows the failure snackbar.
                success = false;
            }
        }
        if (!success) {
            SnackbarHelper.makeSnackbar(emptyView, R.string.faile_opening_site, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdateResult(boolean hasNewEvent) {
        // The list is redrawn only when the task reports new events; otherwise a "no new events"
        // snackbar appears. The progress view is hidden in both cases.
        if (hasNewEvent) {
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } else {
            SnackbarHelper.makeSnackbar(recyclerView, R.string.no_new_events, Snackbar.LENGTH_LONG).show();
        }

        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onStateChanged(boolean reload) {
        // The empty view is re-evaluated because a state change can add or remove events.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
            emptyView.setVisibility(recyclerView.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        // The header is rebound, but originCountry is already set, so the origin country is not
        // recomputed.
        bindPackageDetails();
    }

    @Override
    public void onRefresh() {
        refreshPackage();
    }

    public final void confirmDelete() {
        // One listener handles both the Yes and No buttons; PackageDeleteListener decides what
        // each one does.
        PackageDeleteListener listener = new PackageDeleteListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, listener);
        builder.show();
    }

    public final void openEditScreen() {
        Bundle info = new Bundle();
        // The edit screen takes its own extra keys, which differ from the argument.package.* keys
        // this screen reads.
        info.putInt("argument.action", ManageModelActivity.Action.EDIT_PACKAGE.value);
        info.putString("argument.trackingCode", packageData.trackingCode);
        info.putString("argument.groupId", packageData.groupId);

        Intent intent = new Intent(this, ManageModelActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtras(info);

        startActivity(intent);
    }

    /**
     * Returns whether the view is shown. Null and empty text both hide it, which lets callers hide
     * related containers.
     */
    public final boolean setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
            return false;
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
            return true;
        }
    }
}
