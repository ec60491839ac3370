/*
 * Holds one group's in-memory state: package items, a flat category list with a parallel list of
 * sort keys, and categories whose parent is not found. syncFromServer starts the category query,
 * whose listener hands off to GroupsLoader for the package query, then blocks on a latch until
 * that chain counts it down. Those listeners are delivered on the main thread, so the caller has
 * to be another thread for them to run. SaveItemsTask pushes each item's events in the background
 * while the syncing flag is held.
 */
package app.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.group.model.Category;
import app.group.model.Group;
import app.group.model.PackageModel;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.firestore.CollectionReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GroupDataManager {
    public final List<PackageModel> items = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Category> orphanCategories = new ArrayList<>();
    public final List<String> categoryKeys = new ArrayList<>();
    public final Context context;
    public final CollectionReference userDataRef;
    public final CollectionReference dataRef;
    public final Group currentGroup;
    /**
     * True while SaveItemsTask is saving; syncFromServer returns at once while it is set.
     */
    public boolean syncing = false;
    /**
     * Cleared in onPostExecute once the task finishes.
     */
    public SaveItemsTask updateTask = null;

    public GroupDataManager(Context context, CollectionReference userDataRef, CollectionReference dataRef, Group currentGroup) {
        this.userDataRef = userDataRef;
        this.dataRef = dataRef;
        this.currentGroup = currentGroup;
        this.context = context;
    }

    /**
     * Linear scan by id. A null id, as root categories have, returns null without scanning.
     */
    public Category findCategory(String id) {
        if (id == null) return null;
        for (Category category : categories) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }

    public final void notifyChanged() {
        DataManager.getInstance().notifyListeners(false);
    }

    public void syncFromServer() {
        // Skips the fetch and the wait while a save is in progress.
        if (syncing) return;
        CountDownLatch latch = new CountDownLatch(1);
        GroupsLoader loader = new GroupsLoader(this, latch);
        dataRef.get().addOnCompleteListener(TaskExecutors.MAIN_THREAD, new CategoriesFetchListener(this, loader));
        // Blocks until the category and package queries have completed
        try {
            latch.await();
        } catch (InterruptedException ex) {
            Log.e("GroupDataManager", "Error waiting group items update");
        }
    }

    /**
     * Unlinks the category from its parent, drops it from every list, then removes its subtree.
     * categoryKeys loses the first string equal to its sortKey.
     */
    public final void removeCategory(Category category) {
        Category parent = findCategory(category.parentId);
        if (parent != null) {
            parent.children.remove(category);
            parent.cachedChildCount = -1;
        }
        orphanCategories.remove(category);
        categories.remove(category);
        categoryKeys.remove(category.sortKey);
        // The category is already gone from categories, so findCategory returns null for each
        // child, and this loop never changes the children list it iterates.
        for (Category child : category.getChildren()) {
            removeCategory(child);
        }
    }

    /**
     * Saves every item of the manager passed to execute. The result is true when at least one item
     * reported a change.
     */
    public static class SaveItemsTask extends AsyncTask<GroupDataManager, Void, Boolean> {
        public final DataManager.UpdateCallback listener;
        public GroupDataManager manager;

        public SaveItemsTask(DataManager.UpdateCallback listener) {
            this.listener = listener;
        }

        @Override
        public Boolean doInBackground(GroupDataManager... managers) {
            this.manager = managers[0];
            if (!manager.syncing) {
                manager.syncing = true;
                boolean updated = false;
                for (int i = 0; i < manager.items.size(); i++) {
                    PackageModel item = manager.items.get(i);
                    // Items take the current group's id, or an empty string when there is no
                    // group.
                    item.groupId = manager.currentGroup != null ? manager.currentGroup.id : "";
                    // The non-short-circuit |= still calls updatePackageEvents for every item and
                    // stays true once any call returns true.
                    updated |= DataManager.getInstance().updatePackageEvents(manager, item);
                }
                manager.syncing = false;
                return updated;
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean updated) {
            super.onPostExecute(updated);
            // Listeners are notified only on change, while the callback always receives the
            // result.
            if (updated) {
                DataManager.getInstance().notifyListeners(false);
            }
            if (listener != null) {
                listener.onUpdateResult(updated);
            }
            manager.updateTask = null;
        }
    }
}
