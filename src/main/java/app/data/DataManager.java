/*
 * Singleton that holds the signed-in user, the groups that user belongs to, and one
 * GroupDataManager per group. Managers are keyed by group id, with the empty key reserved for the
 * user's private packages and categories. initialize must run first: it installs the tracking
 * client, turns on Firestore persistence, registers the private-data manager, restores the saved
 * current group and starts loading the group list. The save methods pass a CountDownLatch to a
 * completion listener that runs on the main thread and wait on it, so they are called from the
 * doInBackground of the nested AsyncTask classes. After a state change, refreshListeners are
 * notified.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.R;
import com.db.rastreioshare.ShowGroupActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import app.api.ConfiguredTrackingClient;
import app.api.HttpTrackingClient;
import app.api.Tracker;
import app.api.TrackingResult;
import app.group.model.Category;
import app.group.model.Group;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import app.group.model.Store;
import app.tracking2.ConfigUtils;
import app.tracking2.OfflineDataUtils;
import app.tracking2.PackageUtils;
import app.tracking2.SnackbarHelper;
import app.ui.listeners.ShareInviteCallback;
import app.util.JsonStorage;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    /**
     * Created eagerly when the class loads; getInstance and the static tasks reach the same
     * object.
     */
    public static final DataManager instance = new DataManager();
    public FirebaseFirestore firestore = null;
    /**
     * Held weakly so the manager does not keep a Context alive; get() can return null once it has
     * been collected.
     */
    public WeakReference<Context> appContext;
    public final List<StateListener> refreshListeners = new ArrayList<>();

    public FirebaseUser currentUser = null;
    /**
     * The empty id selects the private-data manager registered in initialize.
     */
    public String currentGroupId = "";
    /**
     * Holds a saved group id that was not yet in groupsById when loadCurrentGroupConfig ran.
     */
    public String previousGroupId = "";
    /**
     * Looked up from groupsById by id, so it is null when that id has no manager.
     */
    public GroupDataManager currentGroup = null;
    public final Map<String, GroupDataManager> groupsById = new HashMap<>();
    public final List<Group> groups = new ArrayList<>();
    public Store currentUserInfo = null;
    public final HashSet<String> ids = new HashSet<>();

    public static synchronized DataManager getInstance() {
        return instance;
    }

    /**
     * Returns false when this call did the first-time setup, and true when Firestore was already
     * set up and only the context reference was replaced.
     */
    public static boolean initialize(final Context context) {
        instance.appContext = new WeakReference<>(context);
        if (instance.firestore == null) {
            ConfiguredTrackingClient trackingClient = new HttpTrackingClient();
            trackingClient.baseUrl = "https://tracker-api.example/api/tracker2/bygetparam?";
            // The tracking client is installed only on the first call, before any package update
            // can reach Tracker.
            Tracker.instance = trackingClient;
            instance.firestore = FirebaseFirestore.getInstance();
            instance.currentUser = FirebaseAuth.getInstance().getCurrentUser();
            // Stays empty when nobody is signed in; the Store and the private collection paths
            // below are then built from that empty uid.
            String uid = "";
            if (instance.currentUser != null) {
                uid = instance.currentUser.getUid();
            }
            instance.currentUserInfo = instance.currentUser != null ?
                    new Store(uid, instance.currentUser.getDisplayName(),
                            instance.currentUser.getEmail(),
                            instance.currentUser.getPhotoUrl()) :
                    new Store(uid, "", "", null);

            // Firestore requires settings to be applied before any other use of the instance, so
            // this precedes every collection call.
            FirebaseFirestoreSettings firestoreSettings =
                    new FirebaseFirestoreSettings.Builder().setPersistenceEnabled(true).build();
            instance.firestore.setFirestoreSettings(firestoreSettings);

            CollectionReference categoriesRef = instance.firestore.collection("privateData")
                    .document(uid).collection("categories");
            CollectionReference itemsRef = instance.firestore.collection("privateData")
                    .document(uid).collection("packages");
            // Registered before loadCurrentGroupConfig so that a saved or missing group id can
            // fall back to the private data.
            instance.groupsById.put("", new GroupDataManager(instance.appContext.get(),
                    itemsRef, categoriesRef, null));
            // At this point only the private manager exists, so any other saved group id is moved
            // to previousGroupId and the current group becomes the private one.
            instance.loadCurrentGroupConfig(context);
            instance.loadUserGroups(new GroupsRefreshCallback(instance, context));
            return false;
        }
        return true;
    }

    public final void notifyListeners(final boolean newData) {
        // Iterates over a copy so a listener can add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (StateListener listener : new ArrayList<>(refreshListeners)) {
            listener.onStateChanged(newData);
        }
    }

    /**
     * Does nothing when no user is signed in, and the listener is then not called. Otherwise it
     * queries the groups whose users array contains the user's email, and GroupsFetchListener
     * handles the result on the main thread.
     */
    public final void loadUserGroups(final OnDoneListener listener) {
        if (currentUser == null) {
            return;
        }
        Query groupsRef = firestore.collection("groups");
        Query query =
                groupsRef.whereArrayContains("users", currentUser.getEmail());
        Task<QuerySnapshot> docsTask = query.get();
        docsTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD,
                new GroupsFetchListener(this, listener));
    }

    /**
     * The group is dropped from both local collections before the Firestore delete is issued, so
     * the local state changes even if the delete is still pending.
     */
    public void removeGroup(final Group group) {
        groups.remove(group);
        groupsById.remove(group.id);
        Task<Void> task =
                firestore.collection("groups")
                        .document(group.id).delete();
        task.addOnCompleteListener(TaskExecutors.MAIN_THREAD,
                new GroupDeleteListener(this));
    }

    /**
     * Package documents are keyed by tracking code inside the group's collection. A package whose
     * groupId has no loaded manager is ignored.
     */
    public void removePackage(final PackageModel pkg) {
        if (groupsById.containsKey(pkg.groupId)) {
            GroupDataManager groupDataManager = groupsById.get(pkg.groupId);
            groupDataManager.items.remove(pkg);
            Task<Void> task =
                    groupDataManager.userDataRef.document(pkg.trackingCode).delete();
            task.addOnCompleteListener(TaskExecutors.MAIN_THREAD,
                    new GroupWriteListener(groupDataManager));
        }
    }

    /**
     * Removes the current user locally from both member lists, then RefreshTask writes the whole
     * group with update and reloads the groups if that succeeds.
     */
    public void removeUserFromGroup(final Group group) {
        group.members.remove(currentUserInfo);
        group.userIds.remove(currentUserInfo.key);
        RefreshTask refreshTask = new RefreshTask(null);
        refreshTask.execute(group);
    }

    public List<Category> getAllCategories() {
        List<Category> items = new ArrayList<>();
        // Concatenates the categories of every loaded manager in HashMap iteration order, so the
        // order across groups is not fixed.
        for (Map.Entry<String, GroupDataManager> group : groupsById.entrySet()) {
            items.addAll(group.getValue().categories);
        }
        return items;
    }

    public List<PackageModel> getAllPackages() {
        List<PackageModel> packageModels = new ArrayList<>();
        for (Map.Entry<String, GroupDataManager> group : groupsById.entrySet()) {
            for (PackageModel model : group.getValue().items) {
                // Side effect: each model's groupId is overwritten with its map key, so private
                // packages get the empty id.
                model.groupId = group.getKey();
                packageModels.add(model);
            }
        }
        return packageModels;
    }

    /**
     * Searches only currentGroup, which must be non-null. A null id or an id that matches no
     * top-level category returns orphanCategories.
     */
    public List<Category> getSubcategories(final String categoryId) {
        if (categoryId != null) {
            for (Category item : currentGroup.categories) {
                if (item.id.equals(categoryId)) {
                    return item.getChildren();
                }
            }
        }
        return currentGroup.orphanCategories;
    }

    public Category findCategory(final String id) {
        return currentGroup.findCategory(id);
    }

    /**
     * Returns the id of the first category in the current group with an equal sortKey, or null
     * when none matches.
     */
    public String getCategoryIdBySortKey(final String sortKey) {
        for (Category item : currentGroup.categories) {
            if (item.sortKey.equals(sortKey)) {
                return item.id;
            }
        }
        return null;
    }

    /**
     * Scans the groups list, not groupsById, so a group appears here only once the group list has
     * been loaded.
     */
    public Group findGroup(final String groupId) {
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            if (group.id.equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    public PackageModel findPackage(final String trackingCode) {
        return findPackageInGroup(trackingCode, currentGroupId);
    }

    /**
     * A null group id is treated as the private data. A null or empty tracking code never matches,
     * so the result is null.
     */
    public PackageModel findPackageInGroup(final String trackingCode, String groupId) {
        PackageModel result = null;
        if (groupId == null) {
            groupId = "";
        }
        if (!groupsById.containsKey(groupId)) {
            return null;
        }
        List<PackageModel> items = groupsById.get(groupId).items;
        for (PackageModel item : items) {
            if (!TextUtils.isEmpty(trackingCode) && trackingCode.equals(item.trackingCode)) {
                result = item;
                break;
            }
        }
        return result;
    }

    public Group.Role getUserRole(final Group group) {
        return resolveRole(currentUserInfo, group);
    }

    /**
     * The owner check runs first, so an owner who is also listed in userIds still gets OWNER. A
     * user who is in neither gets UNSET.
     */
    public Group.Role resolveRole(final Store userInfo,
                                  final Group group) {
        Group.Role role = Group.Role.UNSET;
        String id = userInfo.key;
        if (group.owner.equals(id)) {
            role = Group.Role.OWNER;
        } else if (group.userIds.contains(id)) {
            role = Group.Role.MEMBER;
        }
        return role;
    }

    /**
     * With newItem the document is written with set, which creates or replaces it. Otherwise
     * update is used, which changes only the given fields and fails if the document does not
     * exist. Any exception, including an interrupted wait, is logged and the method returns
     * whatever success holds, false unless the listener set it.
     */
    public final boolean savePackage(final GroupDataManager groupDataManager,
                                     final PackageModel packageModel,
                                     final boolean newItem) {
        // One count, for the single completion of the write task.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);
        ItemSaveCallback saveCallback = new ItemSaveCallback(groupDataManager, newItem,
                packageModel, success, countDownLatch);
        try {
            if (newItem) {
                Task<Void> task =
                        groupDataManager.userDataRef.document(packageModel.trackingCode)
                                .set(packageModel.toMap());
                task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, saveCallback);
            } else {
                Task<Void> task =
                        groupDataManager.userDataRef.document(packageModel.trackingCode)
                                .update(packageModel.toMap());
                task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, saveCallback);
            }
            countDownLatch.await();
        } catch (Exception e) {
            Log.e("GroupDataManager", "Error saving package: " +
                    packageModel, e);
        }
        return success.get();
    }

    public boolean savePackageAndRefresh(final PackageModel packageModel,
                                         final boolean newItem) {
        boolean result = savePackage(currentGroup, packageModel, newItem);
        // After a successful save, the offline copy of every package and category in every loaded
        // group is rewritten, not just the saved one.
        if (result) {
            OfflineDataUtils.savePackages(appContext.get(), getAllPackages());
            OfflineDataUtils.saveCategories(appContext.get(), getAllCategories());
        }
        return result;
    }

    /**
     * Compares each group's hashCode, widened to long, with the given hash. When nothing matches,
     * the id stays empty and the private data is selected.
     */
    public void selectGroupByHash(final long hash) {
        String groupId = "";
        for (int k = 0; k < groups.size(); k++) {
            Group group = groups.get(k);
            if (group.hashCode() == hash) {
                groupId = group.id;
                break;
            }
        }
        setCurrentGroup(groupId);
    }

    /**
     * currentGroup is re-read on every call, but the id is persisted and listeners are notified
     * only when it changes. For example, calling with "g1" while currentGroupId is already "g1"
     * only refreshes currentGroup.
     */
    public final void setCurrentGroup(final String groupId) {
        currentGroup = groupsById.get(groupId);
        if (!groupId.equals(currentGroupId)) {
            currentGroupId = groupId;
            Context context = appContext.get();
            JSONObject settings = ConfigUtils.getSettings(context);
            try {
                settings.put("currentGroupId", currentGroupId);
                // Writes the whole settings object back, with the new id, to the settings file.
                JsonStorage.save(context, settings, "/settings_data.json");
            } catch (JSONException e) {
                Log.e("ConfigUtils", "Setting current group id", e);
            }
            notifyListeners(true);
        }
    }

    /**
     * Reads the persisted group id; a missing key or a JSON error yields the empty id.
     */
    public final void loadCurrentGroupConfig(final Context context) {
        JSONObject settings = ConfigUtils.getSettings(context);
        String groupId;
        try {
            if (settings.has("currentGroupId")) {
                groupId = settings.getString("currentGroupId");
            } else {
                groupId = "";
            }
        } catch (JSONException e) {
            Log.e("ConfigUtils", "Reading dark mode config", e);
            groupId = "";
        }
        currentGroupId = groupId;
        // For example, a saved "g1" with no manager yet gives previousGroupId "g1" and
        // currentGroupId "".
        if (!groupsById.containsKey(groupId)) {
            previousGroupId = currentGroupId;
            currentGroupId = "";
        }
        currentGroup = groupsById.get(currentGroupId);
    }

    /**
     * Uses the same latch pattern as savePackage, with the document id taken from group.id. An
     * interrupted wait is logged and returns false unless the listener has already set success.
     */
    public Boolean saveGroup(final Group group, boolean newItem) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);
        GroupSaveListener listener = new GroupSaveListener(this, newItem,
                group, success, countDownLatch);
        if (newItem) {
            Task<Void> task =
                    firestore.collection("groups").document(group.id)
                            .set(group.toMap());
            task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        } else {
            Task<Void> task =
                    firestore.collection("groups").document(group.id)
                    .update(group.toMap());
            task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.e("DataManager", "Waiting save data callback", e);
        }
        return success.get();
    }

    /**
     * Synchronized on the manager, so concurrent UpdatePackageEventsTasks apply their updates one
     * at a time, each including its blocking save.
     */
    public synchronized boolean updatePackageEvents(final GroupDataManager groupDataManager,
                                                    final PackageModel packageModel) {
        boolean update = false;
        Log.d("DataManager", "Updating " + packageModel.trackingCode +
                " from group " + packageModel.groupId);
        try {
            TrackingResult result = PackageUtils.updatePackage(packageModel);
            // Nothing is changed or saved unless the result is non-null, marked found and
            // carries a lastEventDate.
            if (result == null || !result.found || result.lastEventDate == null) {
                return update;
            }
            // postedAt is filled only once, from the first event date.
            if (packageModel.postedAt == null && result.firstEventDate != null) {
                packageModel.postedAt = result.firstEventDate;
                packageModel.appendHistory("postedAt");
                update = true;
            }
            // update is set whenever the result reports delivery, even if isDelivered was already
            // true.
            if (result.delivered) {
                packageModel.isDelivered = true;
                packageModel.appendHistory("isDelivered");
                update = true;
            }
            // updatedAt only moves forward. For example, if the stored value is 10:00 and the
            // result says 09:00, it is left unchanged.
            if (packageModel.updatedAt == null
                    || result.lastEventDate.getTime() > packageModel.updatedAt.getTime()) {
                packageModel.updatedAt = result.lastEventDate;
                packageModel.appendHistory("updatedAt");
                update = true;
            }
            Date now = new Date();
            if (result.events != null) {
                // Events are replaced only when the result has more of them than are stored. An
                // equal or smaller count keeps the stored list. Both lists are cleared before the
                // events are re-added.
                if (result.events.size() > packageModel.events.size()) {
                    packageModel.appendHistory("packageEventsSize");
                    update = true;
                    packageModel.events.clear();
                    packageModel.eventTimes.clear();
                    for (TrackingResult.TrackingEvent e : result.events) {
                        // Events dated in a later year than now are skipped
                        if (e.date.getYear() <= now.getYear()) {
                            PackageEvent event = new PackageEvent(e.date,
                                    e.code, e.description, e.location, packageModel);
                            packageModel.addEvent(event);
                        }
                    }
                }
            } else {
                Log.w("DataManager", "Null events for: " + packageModel.trackingCode);
            }
            if (update) {
                // Sorted by PackageEvent's natural order, then written with update since the
                // package already exists.
                Collections.sort(packageModel.events);
                savePackage(groupDataManager, packageModel, false);
            }
        } catch (Throwable e) {
            Log.e("DataManager", "Error retrieving package event: " +
                    packageModel.trackingCode,
                    e.getCause() != null ? e.getCause() : e);
        }
        return update;
    }

    /**
     * Has no methods; the tasks cast their callbacks to concrete types.
     */
    public interface SyncCallback {}

    public interface InviteCallback {}

    /**
     * Adds a random UUID to the group's inviteTokens, saves the group with update and returns the
     * token, or null if the save failed. The callback must be a ShareInviteCallback, because
     * onPostExecute casts it.
     */
    public static class InviteTokenTask extends AsyncTask<Group,
            Void, String> {

        public final InviteCallback callback;

        public InviteTokenTask(final InviteCallback callback) {
            this.callback = callback;
        }

        @Override
        public String doInBackground(final Group... group) {
            Group model = group[0];
            assert model != null;
            String token = UUID.randomUUID().toString();
            model.inviteTokens.add(token);
            Boolean result = getInstance().saveGroup(group[0], false);
            if (!result) {
                token = null;
            }
            return token;
        }

        @Override
        public void onPostExecute(final String token) {
            super.onPostExecute(token);
            ((ShareInviteCallback) callback).onTokenCreated(token);
        }
    }

    /**
     * Has no methods; JoinGroupTask casts it to MainActivity.ActivityCallback.
     */
    public interface JoinCallback {}

    /**
     * Calls the enter-in-group endpoint, reloads the user's groups, and returns the joined group,
     * or null.
     */
    public static class JoinGroupTask extends AsyncTask<Void, Void, Group> {

        public final String groupId;
        public final String token;
        public final JoinCallback callback;

        public JoinGroupTask(final String groupId, final String token,
                             final JoinCallback callback) {
            this.groupId = groupId;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public Group doInBackground(final Void... voids) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            HttpURLConnection c = null;
            try {
                Store userInfo = getInstance().currentUserInfo;
                StringBuilder uriBuilder = new StringBuilder("https://functions.example/enterInGroup?");
                // String.valueOf turns a null id or token into the text "null" rather than failing
                // here; a user with no display name sends an empty name.
                uriBuilder.append("id=").append(URLEncoder.encode(String.valueOf(groupId), "utf-8"));
                uriBuilder.append("&token=").append(URLEncoder.encode(String.valueOf(token), "utf-8"));
                uriBuilder.append("&email=").append(URLEncoder.encode(String.valueOf(userInfo.key),
                        "utf-8"));
                uriBuilder.append("&username=").append(URLEncoder.encode(userInfo.name != null ? userInfo.name : "",
                        "utf-8"));
                URL u = new URL(uriBuilder.toString());
                c = (HttpURLConnection) u.openConnection();
                // A non-200 response logs the code and message and returns null before the reload.
                // An exception is only logged, and execution continues to the reload below.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("DataManager", "Error entering in group, response code: " +
                            c.getResponseCode() + ", message: " + c.getResponseMessage());
                    return null;
                }
            } catch (Exception e) {
                Log.e("DataManager", "Error entering in group", e);
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            // Blocks until the group list has reloaded, so that findGroup can see the newly joined
            // group.
            getInstance().loadUserGroups(() -> countDownLatch.countDown());
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Group group = getInstance().findGroup(groupId);
            if (group != null) {
                // The token used to join is taken out of the group's list and the group is written
                // back.
                group.inviteTokens.remove(token);
                getInstance().saveGroup(group, false);
            }
            return group;
        }

        /**
         * The callback must be a MainActivity.ActivityCallback; its activity shows progress before
         * the background work starts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ((MainActivity.ActivityCallback) callback).activity.showProgress();
        }

        @Override
        public void onPostExecute(Group group) {
            super.onPostExecute(group);
            ((MainActivity.ActivityCallback) callback).activity.dismissProgress();
            if (group != null) {
                getInstance().notifyListeners(false);
                Bundle bundle = new Bundle();
                bundle.putString("argument.groupId", group.id);
                Intent showGroupActivity = new Intent(((MainActivity.ActivityCallback) callback)
                        .activity, ShowGroupActivity.class);
                showGroupActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                showGroupActivity.putExtras(bundle);
                ((MainActivity.ActivityCallback) callback).activity.startActivity(showGroupActivity);
            } else {
                SnackbarHelper.make(((MainActivity.ActivityCallback) callback).activity
                                .rootView, R.string.enter_in_group_fail,
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Re-syncs group managers from the server in the background and calls the callback, if one is
     * given, on the main thread afterwards.
     */
    public static class ClearCacheTask extends AsyncTask<String,
            Void, Void> {

        public final boolean currentGroupOnly;
        public final OnDoneListener callback;
        public final DataManager manager;

        public ClearCacheTask(final DataManager manager,
                              final OnDoneListener callback, boolean currentGroupOnly) {
            this.manager = manager;
            this.callback = callback;
            this.currentGroupOnly = currentGroupOnly;
        }

        @Override
        public Void doInBackground(final String... args) {
            // With currentGroupOnly set, only the current group is synced. Otherwise args[0] must hold a
            // group id.
            if (currentGroupOnly) {
                if (manager.currentGroup != null) {
                    manager.currentGroup.syncFromServer();
                }
            } else {
                // The given group is synced first and publishProgress notifies listeners before
                // the remaining groups are synced. An unknown id syncs every group and publishes
                // no progress.
                String currentGroupId = args[0];
                if (manager.groupsById.containsKey(currentGroupId)) {
                    manager.groupsById.get(currentGroupId).syncFromServer();
                    publishProgress();
                    for (Map.Entry<String, GroupDataManager> entry :
                            manager.groupsById.entrySet()) {
                        if (!entry.getKey().equals(currentGroupId)) {
                            entry.getValue().syncFromServer();
                        }
                    }
                } else {
                    for (Map.Entry<String, GroupDataManager> entry :
                            manager.groupsById.entrySet()) {
                        entry.getValue().syncFromServer();
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onDone();
            }
        }

        /**
         * Runs on the main thread after publishProgress, so listeners see the first group's data
         * early.
         */
        @Override
        public void onProgressUpdate(final Void... values) {
            super.onProgressUpdate(values);
            manager.notifyListeners(false);
        }
    }

    /**
     * Runs updatePackageEvents off the main thread. An exception yields false, and listeners are
     * notified whether or not anything changed.
     */
    public static class UpdatePackageEventsTask
            extends AsyncTask<Void, Void, Boolean> {

        public final PackageModel m;
        public final GroupDataManager groupManager;
        public final UpdateCallback callback;

        public UpdatePackageEventsTask(final GroupDataManager groupDataManager,
                                       final PackageModel m, final UpdateCallback c) {
            this.m = m;
            this.groupManager = groupDataManager;
            this.callback = c;
        }

        @Override
        public Boolean doInBackground(final Void... voids) {
            Boolean changed = Boolean.FALSE;
            try {
                changed = getInstance().updatePackageEvents(groupManager, m);
            } catch (Exception e) {
                Log.e("DataManager", "Error updating package events", e);
            }
            return changed;
        }

        @Override
        public void onPostExecute(final Boolean changed) {
            super.onPostExecute(changed);
            getInstance().notifyListeners(false);
            if (callback != null) {
                callback.onUpdateResult(changed);
            }
        }
    }

    /**
     * Always saves into currentGroup as an update, never as a new item. Listeners are notified
     * only on success, but the callback runs either way.
     */
    public static class SavePackageTask extends AsyncTask<PackageModel, Void, Boolean> {

        public final OnDoneListener callback;

        public SavePackageTask(final OnDoneListener callback) {
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(final PackageModel... packageModels) {
            PackageModel model = packageModels[0];
            return getInstance().savePackageAndRefresh(model, false);
        }

        @Override
        public void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (result) {
                getInstance().notifyListeners(false);
            }
            if (callback != null) {
                callback.onDone();
            }
        }
    }

    /**
     * Writes the group with update and, on success, reloads the group list without a completion
     * listener.
     */
    public static class RefreshTask extends AsyncTask<Group, Void, Boolean> {

        public final OnDoneListener callback;

        // The passed listener is not kept; no callback runs after execution
        public RefreshTask(final OnDoneListener postExecute) {
            this.callback = null;
        }

        @Override
        public Boolean doInBackground(final Group... model) {
            Group group = model[0];
            Boolean result = getInstance().saveGroup(group, false);
            if (result) {
                getInstance().loadUserGroups(null);
            }
            return result;
        }

        @Override
        public void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onDone();
            }
        }
    }

    /**
     * Receives whether a package update changed and saved anything.
     */
    public interface UpdateCallback {
        void onUpdateResult(boolean result);
    }

    /**
     * Called once the related work has finished, on the main thread for the tasks in this class.
     */
    public interface OnDoneListener {
        void onDone();
    }

    public interface StateListener {
        /**
         * newData is true when the current group changed and false after refreshes or saves.
         */
        void onStateChanged(boolean newData);
    }

}
