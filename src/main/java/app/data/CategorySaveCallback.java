/*
 * Completion handler for one category write. On success it links the category into the manager's
 * in-memory tree, either under its parent found by id or in the sorted orphan list. It then
 * rebuilds the category's sort keys and, when asked, appends it to the flat category list and its
 * parallel key list. Whatever the outcome, it stores success in the shared flag and releases the
 * latch the writer is waiting on.
 */
package app.data;

import android.util.Log;

import app.group.model.Category;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CategorySaveCallback implements OnCompleteListener {
    public final GroupDataManager manager;
    public final Category category;
    public final boolean addToList;
    public final AtomicBoolean resultFlag;
    public final CountDownLatch latch;

    public CategorySaveCallback(GroupDataManager manager, Category category, boolean addToList, AtomicBoolean resultFlag, CountDownLatch latch) {
        this.manager = manager;
        this.category = category;
        this.addToList = addToList;
        this.resultFlag = resultFlag;
        this.latch = latch;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            Category parent = manager.findCategory(category.parentId);
            if (parent != null) {
                // contains matches by id through Category.equals, so a repeated completion for the
                // same category is not added twice.
                if (!parent.children.contains(category)) {
                    parent.children.add(category);
                    // -1 never equals a list size, so the parent's next getChildren call re-sorts.
                    parent.cachedChildCount = -1;
                }
            } else if (!manager.orphanCategories.contains(category)) {
                manager.orphanCategories.add(category);
                Collections.sort(manager.orphanCategories);
            }
            // Recomputed after linking so the key reflects the category's current full path.
            category.updateSortKeys();
            if (addToList) {
                manager.categories.add(category);
                manager.categoryKeys.add(category.sortKey);
            }
        } else {
            Log.e("GroupDataManager", "write:onComplete:failed", task.getException());
        }
        // The flag is set before countDown, so the thread released by the latch reads this result.
        resultFlag.set(task.isSuccessful());
        latch.countDown();
    }
}
