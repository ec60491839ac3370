/*
 * Runs one form screen that adds or edits a package, a category or a group, depending on an action
 * index passed in the launching intent. onCreate shows only the matching field container and, when
 * editing, loads the existing model into the items list and the fields. Pressing save checks the
 * input in onClick, builds or updates the models in items (index 0 is the edited model when
 * editing), and hands that list to SaveItemsTask. The task saves each item in order on a
 * background thread. If the activity is still alive, it then either finishes with RESULT_OK or
 * shows a snackbar and leaves the form open for another try.
 */
package com.db.rastreioshare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentReference;

import app.ui.listeners.BaseActivity;
import app.data.CategorySaveCallback;
import app.data.DataManager;
import app.data.GroupDataManager;
import app.data.TrackingThread;
import app.group.model.BaseModel;
import app.group.model.Category;
import app.group.model.Group;
import app.group.model.PackageModel;
import app.tracking2.ConfigUtils;
import app.tracking2.PackageUtils;
import app.api.TrackingResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ManageModelActivity
        extends BaseActivity
        implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Default for the action extra, used as an index into Action.values(), so a missing extra
     * means ADD_PACKAGE.
     */
    public static final int INITIAL_STATE = 0;
    private static final String TAG = "ManageModelActivity";

    // UI references.
    public EditText trackingCodeField;
    public EditText packageNameField;
    public EditText packageDescriptionField;
    public ImageView pasteTrackingCodeButton;
    public ImageView pasteNameButton;
    public AutoCompleteTextView packageCategoryField;
    public EditText categoryNameField;
    public AutoCompleteTextView parentCategoryField;
    public EditText groupNameField;
    public View saveButton;
    public View progressView;
    public SaveItemsTask saveTask = null;

    /**
     * Set once in onCreate from the intent and read by onClick, validateTrackingCode and the retry
     * logic to pick which fields and rules apply.
     */
    public Action action;
    /**
     * Ordered models for SaveItemsTask. When editing, slot 0 holds the loaded model with isNew
     * false; onClick adds new entries (a new category, a new package) after it or in place of it.
     */
    public final List<ItemHolder> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_model);
        trackingCodeField = findViewById(R.id.tracking_code);
        packageNameField = findViewById(R.id.package_name);
        packageDescriptionField = findViewById(R.id.package_description);
        packageCategoryField = findViewById(R.id.package_category);
        pasteTrackingCodeButton = findViewById(R.id.paste_tracking_code);
        pasteNameButton = findViewById(R.id.paste_package_name);
        // Appends AllCaps to whatever filters the layout already set rather than replacing them,
        // so input is upper-cased without losing other limits such as a max length.
        final InputFilter[] filters = trackingCodeField.getFilters();
        final InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[newFilters.length - 1] = new InputFilter.AllCaps();
        trackingCodeField.setFilters(newFilters);
        trackingCodeField.addTextChangedListener(this);
        trackingCodeField.setOnFocusChangeListener(this);
        pasteTrackingCodeButton.setOnClickListener(this);
        pasteNameButton.setOnClickListener(this);
        // Paste buttons are only useful with a clipboard service; if none is available both are
        // hidden and never receive clicks.
        final ClipboardManager clipboardManager =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            pasteTrackingCodeButton.setVisibility(View.GONE);
            pasteNameButton.setVisibility(View.GONE);
        } else {
            pasteTrackingCodeButton.setVisibility(View.VISIBLE);
            pasteNameButton.setVisibility(View.VISIBLE);

            if (ConfigUtils.isDarkModeEnabled(this)) {
                Drawable drawable =
                        getResources().getDrawable(R.drawable.ic_paste_white);
                pasteTrackingCodeButton.setImageDrawable(drawable);
                pasteNameButton.setImageDrawable(drawable);
            }
        }
        categoryNameField = findViewById(R.id.category_name);
        parentCategoryField = findViewById(R.id.parent_category_name);
        groupNameField = findViewById(R.id.group_name);
        int actionTitleId;

        View packageContainer = findViewById(R.id.package_data_container);
        View categoryContainer = findViewById(R.id.category_data_container);
        View groupContainer = findViewById(R.id.group_data_container);

        // Without an intent the action is never set and the save button is never wired, so the
        // screen stays inert.
        Intent it = getIntent();
        if (it == null) {
            return;
        }

        // The extra is used as an ordinal, e.g. 3 selects EDIT_CATEGORY; a value outside 0..5
        // throws ArrayIndexOutOfBoundsException here.
        action = Action.values()[it.getIntExtra("argument.action", INITIAL_STATE)];

        // All three containers start hidden; each case below makes exactly one visible.
        packageContainer.setVisibility(View.GONE);
        categoryContainer.setVisibility(View.GONE);
        groupContainer.setVisibility(View.GONE);
        PackageModel packageModel;
        switch (action) {

            case EDIT_PACKAGE:
                String groupId = null;
                if (it.hasExtra("argument.groupId")) {
                    groupId = it.getStringExtra("argument.groupId");
                }
                String trackingCode = it.getStringExtra("argument.trackingCode");
                // Without a group id the package is looked up with findPackage, otherwise inside
                // the named group with findPackageInGroup.
                if (groupId == null) {
                    packageModel = DataManager.getInstance().findPackage(trackingCode);
                } else {
                    packageModel = DataManager.getInstance().findPackageInGroup(trackingCode, groupId);
                }
                // A package that can no longer be found closes the screen instead of showing an
                // empty edit form.
                if (packageModel == null) {
                    finish();
                    return;
                }
                // isNew false marks this as the existing record, so SaveItemsTask updates it and
                // skips the code conversion step reserved for new packages.
                items.add(new ItemHolder(packageModel, false));
                packageNameField.setText(packageModel.name);
                trackingCodeField.setText(packageModel.trackingCode);
                packageDescriptionField.setText(packageModel.description);
                // The tracking code identifies the package being edited, so it cannot be changed
                // and its paste button is hidden.
                trackingCodeField.setEnabled(false);
                pasteTrackingCodeButton.setVisibility(View.GONE);
                // Preselects the package's current category in the dropdown, if that id is still
                // found in the current group.
                setupCategoryDropdown(packageCategoryField, packageModel.categoryId);
                packageContainer.setVisibility(View.VISIBLE);
                actionTitleId = R.string.title_activity_edit_package;
                break;

            // The optional categoryId extra preselects a category for the new package; null leaves
            // the field empty.
            case ADD_PACKAGE:
                trackingCodeField.setEnabled(true);
                setupCategoryDropdown(packageCategoryField,
                        it.getStringExtra("argument.categoryId"));
                packageContainer.setVisibility(View.VISIBLE);
                actionTitleId = R.string.title_activity_add_package;
                break;

            case EDIT_CATEGORY:
                actionTitleId = R.string.title_activity_edit_category;
                // Unlike the package case, a category or group that is not found is used without a
                // null check.
                Category category = DataManager.getInstance().findCategory(it.getStringExtra("argument.categoryId"));
                items.add(new ItemHolder(category, false));
                setupCategoryDropdown(parentCategoryField, category.parentId);
                categoryNameField.setText(category.name);
                categoryContainer.setVisibility(View.VISIBLE);
                break;

            case ADD_CATEGORY:
                actionTitleId = R.string.title_activity_add_category;
                setupCategoryDropdown(parentCategoryField,
                        it.getStringExtra("argument.parentCategoryId"));
                categoryContainer.setVisibility(View.VISIBLE);
                break;

            case EDIT_GROUP:
                actionTitleId = R.string.title_activity_edit_group;
                Group group = DataManager.getInstance().findGroup(it.getStringExtra("argument.groupId"));
                items.add(new ItemHolder(group, false));
                groupNameField.setText(group.name);
                groupContainer.setVisibility(View.VISIBLE);
                break;

            case ADD_GROUP:
                actionTitleId = R.string.title_activity_add_group;
                groupContainer.setVisibility(View.VISIBLE);
                break;

            // All six Action values are covered above; this branch only stops the compiler from
            // seeing actionTitleId as unassigned.
            default:
                return;
        }

        // Every case that reaches here has set actionTitleId, so the title always matches the
        // chosen action.
        setTitleRes(actionTitleId);

        saveButton = findViewById(R.id.save_item);
        saveButton.setOnClickListener(this);

        progressView = findViewById(R.id.model_progress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background thread, which ends a latch wait in
        // SaveItemsTask with InterruptedException; onCancelled then runs instead of onPostExecute.
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up button just closes the screen; the super call still runs for every item.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The duplicate check runs on every edit once the field holds exactly 13 characters,
        // without moving focus, so the user sees the error while still typing.
        if (s.length() == 13) {
            validateTrackingCode(false);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the tracking code field registers this listener; gaining focus clears a stale error
        // and leaving the field re-runs the duplicate check.
        if (hasFocus) {
            trackingCodeField.setError(null);
        } else {
            validateTrackingCode(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Every view that registers this activity as click listener is handled here: the two
        // category dropdowns, the two paste buttons and, in the final branch, the save button.
        if (view.getId() == R.id.parent_category_name) {
            parentCategoryField.showDropDown();
        } else if (view.getId() == R.id.package_category) {
            packageCategoryField.showDropDown();
        } else if (view.getId() == R.id.paste_tracking_code) {
            trackingCodeField.setError(null);
            pasteFromClipboard(trackingCodeField);
        } else if (view.getId() == R.id.paste_package_name) {
            pasteFromClipboard(packageNameField);
        } else {
            // Save path. The progress view is shown first and is hidden again below if any check
            // fails; otherwise SaveItemsTask hides it when done.
            showProgress(true);
            boolean cancel = false;
            EditText focusView = null;

            // Reset errors.
            packageNameField.setError(null);
            trackingCodeField.setError(null);
            packageNameField.setError(null);
            trackingCodeField.setError(null);
            parentCategoryField.setError(null);

            // Package rules: the tracking code must be non-empty, and when adding it must also
            // match one of the accepted formats and not already be registered.
            if (action == Action.EDIT_PACKAGE || action == Action.ADD_PACKAGE) {
                String trackingCodeStr = trackingCodeField.getText().toString();
                boolean isObjectCode = false;
                boolean isKnownCode = false;
                boolean isOtherCarrierCode = false;
                PackageModel.PackageStatus packageStatus = PackageModel.PackageStatus.CORREIOS;

                // Check for a valid Tracking Code.
                if (TextUtils.isEmpty(trackingCodeStr)) {
                    trackingCodeField.setError(getString(R.string.error_field_required));
                    focusView = trackingCodeField;
                    cancel = true;
                } else {
                    // Remove the spaces from the tracking code.
                    trackingCodeStr = !TextUtils.isEmpty(trackingCodeStr) ? trackingCodeStr.replaceAll(" ", "") : "";
                    // Format checks only run when adding, because the code of an edited package is
                    // fixed.
                    if (action == Action.ADD_PACKAGE) {
                        // A code matching brPattern is refused with a field error and a dialog,
                        // and is also reported in the background.
                        if (!TextUtils.isEmpty(trackingCodeStr)
                                && PackageUtils.brPattern.matcher(trackingCodeStr).matches()) {
                            trackingCodeField.setError(getString(R.string.shopee_tracking_code));
                            focusView = trackingCodeField;
                            cancel = true;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.shopee_tracking_code);
                            builder.setMessage(R.string.wait_shopee_tracking_code);
                            builder.setCancelable(true);
                            builder.show();

                            // Report the code once per session.
                            DataManager dataManager = DataManager.getInstance();
                            String packageName = packageNameField.getText().toString();
                            // DataManager.ids holds codes already reported, so each code starts at
                            // most one TrackingThread for as long as that list lives.
                            if (!dataManager.ids.contains(trackingCodeStr)) {
                                dataManager.ids.add(trackingCodeStr);
                                new TrackingThread(dataManager, packageName, trackingCodeStr).start();
                            }
                        } else {
                            // Checks are tried in order and the first match wins; only the carrier
                            // formats change packageStatus from its default, and the last branch
                            // sets UNKNOWN for codes that match lvsPattern or wishPattern without
                            // passing the stricter checks above it.
                            if (TrackingResult.ObjectCodeValidator.isValid(trackingCodeStr)) {
                                isObjectCode = true;
                            } else if (PackageUtils.isKnownTrackingCode(trackingCodeStr)) {
                                isKnownCode = true;
                            } else if (PackageUtils.isWishCode(trackingCodeStr)) {
                                isOtherCarrierCode = true;
                                packageStatus = PackageModel.PackageStatus.WISH;
                            } else if (PackageUtils.isLvsCode(trackingCodeStr)) {
                                isOtherCarrierCode = true;
                                packageStatus = PackageModel.PackageStatus.LVS;
                            } else if (PackageUtils.isAmCode(trackingCodeStr)) {
                                isOtherCarrierCode = true;
                                packageStatus = PackageModel.PackageStatus.SEQUOIA;
                            } else if (PackageUtils.isNineDigitCode(trackingCodeStr)) {
                                isOtherCarrierCode = true;
                                packageStatus = PackageModel.PackageStatus.SEQUOIA_TEXLOG;
                            } else if (!TextUtils.isEmpty(trackingCodeStr)
                                    && (PackageUtils.lvsPattern.matcher(trackingCodeStr).matches()
                                    || PackageUtils.wishPattern.matcher(trackingCodeStr).matches())) {
                                isOtherCarrierCode = true;
                                packageStatus = PackageModel.PackageStatus.UNKNOWN;
                            }

                            // A code that matched none of the formats is rejected and reported
                            // once, the same way as the brPattern case.
                            if (!isObjectCode && !isKnownCode && !isOtherCarrierCode) {
                                trackingCodeField.setError(getString(R.string.error_field_invalid_tracking_code));
                                focusView = trackingCodeField;
                                cancel = true;

                                // Report the code once per session.
                                DataManager dataManager = DataManager.getInstance();
                                String packageName = packageNameField.getText().toString();
                                if (!dataManager.ids.contains(trackingCodeStr)) {
                                    dataManager.ids.add(trackingCodeStr);
                                    new TrackingThread(dataManager, packageName, trackingCodeStr).start();
                                }
                            } else if (!validateTrackingCode(true)) {
                                cancel = true;
                            }
                        }
                    }
                }

                if (!cancel) {
                    // A retry after a failed save starts again from the package being edited, or
                    // from nothing when adding.
                    items.subList(action == Action.EDIT_PACKAGE ? 1 : 0, items.size()).clear();
                    boolean skipFirst = false;
                    String categoryId = null;

                    // The category field holds display text, which is mapped back to an id; empty
                    // text leaves categoryId null and the package uncategorised.
                    final String categoryName = packageCategoryField.getText().toString();
                    if (!TextUtils.isEmpty(categoryName)) {
                        categoryId = DataManager.getInstance().getCategoryIdBySortKey(categoryName);
                        // No match means the user typed a new category. It is created with a null
                        // parent (categoryId is null at this point) and queued ahead of a new
                        // package so it is saved first.
                        if (categoryId == null) {
                            // Category does not exist yet, create a new one.
                            final Category category = new Category(categoryName,
                                    categoryId);
                            items.add(new ItemHolder(category, true));
                            skipFirst = true;
                            categoryId = category.id;
                        }
                    }

                    // Chooses create versus update. Adding without a new category: items is empty.
                    // Adding with one: items is [category], size 1 with skipFirst true. Editing:
                    // items[0] is the loaded package, so both cases go to the else branch.
                    if (items.isEmpty() || (skipFirst && items.size() == 1)) {
                        // The name is trimmed only for new packages; isKnownCode is passed to the
                        // constructor, and status is set afterwards from the format checks above.
                        PackageModel packageData = new PackageModel(
                                packageNameField.getText().toString().trim(),
                                trackingCodeStr, packageDescriptionField.getText().toString(), categoryId, isKnownCode);
                        packageData.status = packageStatus;
                        items.add(new ItemHolder(packageData, true));
                    } else {
                        // When editing, a new category appended after the package is not yet
                        // saved, so findCategory below may return null; SaveItemsTask links the
                        // category to the package after saving it.
                        PackageModel packageData = ((PackageModel) items.get(0).data);
                        packageData.name = packageNameField.getText().toString();
                        // Lower-case fields are refreshed after the name change and again after
                        // the category change, so both edits are reflected in them.
                        packageData.refreshLowerCaseFields();
                        packageData.categoryId = categoryId;
                        packageData.category =
                                DataManager.getInstance().findCategory(packageData.categoryId);
                        packageData.refreshLowerCaseFields();
                        packageData.description = packageDescriptionField.getText().toString();
                    }
                }
            } else if (action == Action.EDIT_CATEGORY || action == Action.ADD_CATEGORY) {
                // Check for a valid category name.
                if (TextUtils.isEmpty(categoryNameField.getText().toString())) {
                    categoryNameField.setError(getString(R.string.error_field_required));
                    focusView = categoryNameField;
                    cancel = true;
                } else {
                    // Unknown or empty parent text gives a null parentId, which SaveItemsTask then
                    // leaves out of the written data.
                    String parentId = DataManager.getInstance().getCategoryIdBySortKey(
                            parentCategoryField.getText().toString());
                    // Empty items means adding, or adding again after a failed save left nothing;
                    // otherwise slot 0 is the category to update, whether loaded for editing or
                    // created by an earlier try.
                    if (items.isEmpty()) {
                        Category category =
                                new Category(categoryNameField.getText().toString(), parentId);
                        items.add(new ItemHolder(category, true));
                    } else {
                        Category category = ((Category) items.get(0).data);
                        category.name = categoryNameField.getText().toString();
                        category.parentId = parentId;
                    }
                }
            } else { // edit or add group
                // Check for a valid group name.
                if (TextUtils.isEmpty(groupNameField.getText().toString())) {
                    groupNameField.setError(getString(R.string.error_field_required));
                    focusView = groupNameField;
                    cancel = true;
                } else if (getString(R.string.my_objects)
                         .equals(groupNameField.getText().toString())) {
                    groupNameField.setError(getString(R.string.error_field_invalid_value));
                    focusView = groupNameField;
                    cancel = true;
                } else {
                    if (items.isEmpty()) {
                        // The new group is created with the current user's key.
                        Group group = new Group(groupNameField.getText().toString(),
                                DataManager.getInstance().currentUserInfo.key);
                        items.add(new ItemHolder(group, true));
                    } else {
                        ((Group) items.get(0).data).name = groupNameField.getText().toString();
                    }
                }
            }

            // Only the last failing check sets focusView, so focus goes to the field whose error
            // was set last.
            if (cancel) {
                // There was an error; focus the form field with the error.
                if (focusView != null) {
                    focusView.requestFocus();
                }
                showProgress(false);
            } else {
                // A fresh task is created on every save, because an AsyncTask instance can run
                // only once; the field lets onDestroy cancel it.
                saveTask = new SaveItemsTask(this);
                saveTask.execute(items);
            }
        }
    }

    /**
     * Only the first item of the primary clip is used; if there is no clipboard or no clip, the
     * field is left unchanged.
     */
    public final void pasteFromClipboard(EditText editText) {
        final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager != null && clipboardManager.getPrimaryClip() != null) {
            editText.setText(clipboardManager.getPrimaryClip()
                    .getItemAt(0).getText());
        }
    }

    /**
     * Binds the current group's category keys to the field and preselects the given category by
     * id; a null id or an unknown category leaves the text as it was.
     */
    public final void setupCategoryDropdown(AutoCompleteTextView autoCompleteTextView, String categoryId) {
        // Get a list of categories for auto complete.
        final List<String> categories = DataManager.getInstance().currentGroup.categoryKeys;
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_item, categories);
        // Threshold 0 together with the click listener lets a tap open the full list through
        // onClick, even when the field is empty.
        autoCompleteTextView.setThreshold(0);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setOnClickListener(this);
        if (categoryId != null) {
            Category category = DataManager.getInstance().currentGroup.findCategory(categoryId);
            if (category != null) {
                // The field shows the category's sortKey. On save, the text is mapped back to an
                // id through getCategoryIdBySortKey, so what is shown here must be something that
                // lookup recognises.
                autoCompleteTextView.setText(category.sortKey);
            }
        }
    }

    /**
     * Visibility is set at once so the view is visible while fading in, and set again when the
     * animation ends so a fade-out finishes as GONE.
     */
    public final void showProgress(final boolean show) {
        // Fade the progress view in or out.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Before the first save click progressView is still null if onCreate returned early, but
        // then the save path cannot be reached.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Returns false and sets an error on the field when a package with the typed code, spaces
     * removed, already exists; with setFocus true it also moves focus there.
     */
    public final boolean validateTrackingCode(boolean setFocus) {
        boolean foundPackage = false;
        // An edited package's code already exists by definition, so it always passes.
        if (action == Action.EDIT_PACKAGE) {
            return true;
        }
        final DataManager dataManager = DataManager.getInstance();
        final String text = trackingCodeField.getText().toString();
        // Spaces are removed the same way as in onClick, so "AB 123" and "AB123" are found as the
        // same code.
        final String trackingCode = !TextUtils.isEmpty(text) ? text.replaceAll(" ", "") : "";
        if (dataManager.findPackage(trackingCode) != null) {
            foundPackage = true;
        }
        if (foundPackage) {
            trackingCodeField.setError(getString(R.string.error_field_tracking_code_just_registered));
            if (setFocus) {
                trackingCodeField.requestFocus();
            }
            return false;
        }
        return true;
    }

    /**
     * Pairs a model with whether SaveItemsTask must create it (true) or update it (false).
     */
    public static class ItemHolder {
        public BaseModel data;
        public boolean isNew;

        public ItemHolder(BaseModel data, boolean isNew) {
            this.data = data;
            this.isNew = isNew;
        }
    }

    /**
     * Saves the edited items in the background.
     */
    public static class SaveItemsTask extends AsyncTask {

        /**
         * Progress codes sent through publishProgress and compared with equals in
         * onProgressUpdate.
         */
        public static final Integer PROGRESS_CONVERTING = 0;
        public static final Integer PROGRESS_ERROR = 1;
        /**
         * Weak, so a running task does not keep a destroyed activity in memory; every callback
         * checks for null before use.
         */
        public final WeakReference<ManageModelActivity> activityRef;
        /**
         * Set only when a new package is saved; onPostExecute then opens the details screen for
         * lastSavedCode.
         */
        public boolean anySaved = false;
        public String lastSavedCode;

        public SaveItemsTask(ManageModelActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Object doInBackground(Object[] paramsArray) {
            // The single execute argument is the activity's items list; it is iterated, not
            // copied, so onClick must not change it while the task runs.
            List<ItemHolder> params = (List<ItemHolder>) paramsArray[0];
            boolean result = true;
            // The status written back to the package whenever the conversion below fails.
            PackageModel.PackageStatus currentStatus = PackageModel.PackageStatus.UNKNOWN;
            for (ItemHolder param : params) {
                boolean isNew = param.isNew;
                // If the activity has been collected, the remaining items are not saved and false
                // is returned.
                if (activityRef.get() == null) {
                    return false;
                }
                if (param.data instanceof PackageModel) {
                    final PackageModel packageModel = (PackageModel) param.data;
                    // Only new packages whose flagged field is set go through conversion, which
                    // fetches a page and reads an object code from its body before saving.
                    if (isNew && packageModel.flagged) {
                        publishProgress(PROGRESS_CONVERTING);
                        // The latch and flag record the outcome of the lookup; in this method
                        // every path counts the latch down before the await below.
                        final AtomicBoolean gotResult = new AtomicBoolean(false);
                        final CountDownLatch latch = new CountDownLatch(1);
                        // Look up the Correios code on the tracking site.
                        HttpURLConnection connection = null;
                        boolean finished = false;
                        try {
                            connection = (HttpURLConnection) new URL("https://www.rastreadordepacotes.com.br/rastreio/"
                                    + packageModel.trackingCode).openConnection();
                            // A non-200 response sets the fallback status and ends the lookup
                            // without reading the body.
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                Log.e("PackageUtils",
                                        "Error converting tracking code, response code: "
                                                + connection.getResponseCode() + ", message: "
                                                + connection.getResponseMessage());
                                packageModel.status = currentStatus;
                                latch.countDown();
                                finished = true;
                            } else {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                StringBuilder builder = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    builder.append(line);
                                    builder.append("\n");
                                }
                                reader.close();
                                String body = builder.toString();
                                // The code sits between the key CodigoRastreio":" and the
                                // following ","CodigoRastreioOriginal" text; if either marker is
                                // missing the status falls back.
                                int start = body.indexOf("CodigoRastreio\":\"");
                                if (start < 0) {
                                    packageModel.status = currentStatus;
                                    latch.countDown();
                                    finished = true;
                                } else {
                                    int end = body.indexOf("\",\"CodigoRastreioOriginal\"", start);
                                    if (end < 0) {
                                        packageModel.status = currentStatus;
                                        latch.countDown();
                                        finished = true;
                                    } else {
                                        // Skip the key to reach the code value.
                                        start += 17;
                                        // start was moved past the 17 characters of
                                        // CodigoRastreio":", so the substring is only the value.
                                        // For a body
                                        // ...CodigoRastreio":"X","CodigoRastreioOriginal"... it
                                        // yields X.
                                        String correiosCode = body.substring(start, end);
                                        // A value that fails ObjectCodeValidator leaves finished
                                        // false, so the block after the try sets the fallback
                                        // status.
                                        if (TrackingResult.ObjectCodeValidator.isValid(correiosCode)) {
                                            packageModel.correiosCode = correiosCode;
                                            gotResult.set(true);
                                            latch.countDown();
                                            finished = true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("PackageUtils", "Error converting tracking code", e);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        // Covers exceptions and an invalid extracted value: both leave the
                        // fallback status and release the latch.
                        if (!finished) {
                            packageModel.status = currentStatus;
                            latch.countDown();
                        }
                        try {
                            // The wait is bounded to 8 seconds; anything short of a stored code
                            // triggers PROGRESS_ERROR, which only shows a toast in developer mode.
                            // The package is saved either way.
                            if (!latch.await(8, TimeUnit.SECONDS) || !gotResult.get()) {
                                publishProgress(PROGRESS_ERROR);
                            }
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Error converting trackingCode", e);
                        }
                    }
                    // When adding, a newly typed category is saved before the package: link the
                    // package to it.
                    packageModel.category = DataManager.getInstance().findCategory(packageModel.categoryId);
                    // result is overwritten by each item, so after the loop it reflects only the
                    // last item that ran.
                    result = DataManager.getInstance().savePackageAndRefresh(packageModel, isNew);
                    if (isNew && result) {
                        anySaved = true;
                        lastSavedCode = packageModel.trackingCode;
                        // Event update is only started for packages that were newly created and
                        // saved, and only if the config allows it.
                        if (ConfigUtils.isUpdateEnabled(activityRef.get())) {
                            DataManager dataManager = DataManager.getInstance();
                            dataManager.updatePackageEvents(dataManager.currentGroup, packageModel);
                        }
                    }
                } else if (param.data instanceof Category) {
                    Category category = (Category) param.data;
                    GroupDataManager groupDataManager = DataManager.getInstance().currentGroup;
                    // A category with an empty name is skipped and counted as success.
                    if (TextUtils.isEmpty(category.name)) {
                        result = true;
                    } else {
                        // Blocks this background thread until the completion listener, run on the
                        // main thread, has been handled by CategorySaveCallback with the latch and
                        // flag passed here.
                        CountDownLatch latch = new CountDownLatch(1);
                        AtomicBoolean saved = new AtomicBoolean(false);
                        CategorySaveCallback callback =
                                new CategorySaveCallback(groupDataManager, category, isNew, saved, latch);
                        // The document id is the category's id, so a new category and a later
                        // update refer to the same document.
                        DocumentReference document = groupDataManager.dataRef.document(category.id);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("n", category.name);
                        // The parent key is written only when a parent is set; a top-level
                        // category has just the name key.
                        if (category.parentId != null) {
                            map.put("p", category.parentId);
                        }
                        // New categories and edited ones are written differently.
                        Task<Void> task = isNew ? document.set(map) : document.update(map);
                        // The listener runs on the main thread, which is not blocked because this
                        // method runs in the background.
                        task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, callback);
                        try {
                            // No timeout here, unlike the conversion wait; only an interrupt, such
                            // as from cancel(true), ends the wait early, and then saved is read as
                            // it stands.
                            latch.await();
                        } catch (InterruptedException e) {
                            Log.e("GroupDataManager", "Waiting save data callback", e);
                        }
                        result = saved.get();
                        // When editing, the package was saved before its newly typed category:
                        // link it now that the category exists.
                        if (result && params.get(0).data instanceof PackageModel) {
                            PackageModel edited = (PackageModel) params.get(0).data;
                            edited.category = DataManager.getInstance().findCategory(edited.categoryId);
                        }
                    }
                } else if (param.data instanceof Group) {
                    // Groups are saved directly through DataManager.saveGroup, with no latch here.
                    result = DataManager.getInstance().saveGroup((Group) param.data, isNew);
                }
                Log.d(TAG, "Saving result: " + result);
                // The first failure stops the loop, so later items are not attempted and false is
                // returned.
                if (!result) {
                    break;
                }
            }
            return result;
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            // Both codes are compared by value with equals, since they arrive boxed through the
            // Object[] varargs.
            if (((Integer) values[0]).equals(PROGRESS_CONVERTING)) {
                Toast.makeText(activityRef.get(), R.string.converting_tracking_code,
                        Toast.LENGTH_SHORT).show();
            } else if (((Integer) values[0]).equals(PROGRESS_ERROR)) {
                if (ConfigUtils.isDeveloperMode(activityRef.get())) {
                    Toast.makeText(activityRef.get(), R.string.error_converting_tracking_code,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onPreExecute() {
            // Disables save while the task runs so a second tap cannot start a parallel save.
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().showProgress(true);
            activityRef.get().saveButton.setEnabled(false);
        }

        @Override
        public void onPostExecute(final Object result) {
            if (activityRef.get() == null) return;
            // Clearing saveTask first means onDestroy no longer cancels a task that has already
            // finished.
            activityRef.get().saveTask = null;
            activityRef.get().showProgress(false);
            activityRef.get().saveButton.setEnabled(true);
            // Listeners are notified whatever the outcome, since some items may have been saved
            // before a failure, and once more on success.
            DataManager.getInstance().notifyListeners(false);
            if ((boolean) result) {
                DataManager.getInstance().notifyListeners(false);
                // Only when a new package was saved does the screen open its details, in the
                // current group, before closing.
                if (anySaved) {
                    PackageUtils
                            .openPackageDetails(activityRef.get(),
                                    lastSavedCode,
                                    DataManager.getInstance().currentGroupId);
                }
                // RESULT_OK tells the caller the save went through; the form then closes.
                activityRef.get().setResult(Activity.RESULT_OK);
                activityRef.get().finish();
            } else {
                // On failure the form stays open with its input, so the user can press save again
                // and onClick rebuilds items as described there.
                Snackbar.make(activityRef.get().findViewById(R.id.main_view),
                        activityRef.get().getString(R.string.error_saving_item), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled() {
            // Runs instead of onPostExecute after cancel; it clears the reference and hides
            // progress if the activity is still there.
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().saveTask = null;
            activityRef.get().showProgress(false);
        }
    }

    /**
     * The launching intent passes the ordinal, not value, as argument.action; both match here,
     * because value follows declaration order.
     */
    public enum Action {
        ADD_PACKAGE(0), EDIT_PACKAGE(1), ADD_CATEGORY(2), EDIT_CATEGORY(3), ADD_GROUP(4), EDIT_GROUP(5);

        public final int value;

        Action(int value) {
            this.value = value;
        }
    }
}
