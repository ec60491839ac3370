/*
 * Completion handler for one package write. On success a new item takes the current group's id, or
 * an empty string when there is none. It is then added to the manager's items, which are
 * re-sorted. An existing item is left untouched. Either way the result goes into the shared flag
 * and the latch is released for the waiting writer.
 */
package app.data;

import android.util.Log;

import app.group.model.PackageModel;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ItemSaveCallback implements OnCompleteListener {
    public final GroupDataManager manager;
    public final boolean isNew;
    public final PackageModel item;
    public final AtomicBoolean resultFlag;
    public final CountDownLatch latch;

    public ItemSaveCallback(GroupDataManager manager, boolean isNew, PackageModel item, AtomicBoolean resultFlag, CountDownLatch latch) {
        this.manager = manager;
        this.isNew = isNew;
        this.item = item;
        this.resultFlag = resultFlag;
        this.latch = latch;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            if (isNew) {
                item.groupId = manager.currentGroup != null ? manager.currentGroup.id : "";
                manager.items.add(item);
                Collections.sort(manager.items);
            }
        } else {
            Log.e("GroupDataManager", "write:onComplete:failed", task.getException());
        }
        // Set before countDown, so the thread released by the latch sees this value.
        resultFlag.set(task.isSuccessful());
        latch.countDown();
    }
}
