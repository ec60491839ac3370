/*
 * Handles the end of a group add or update and hands the outcome back through a shared
 * AtomicBoolean and CountDownLatch. For a successful new group it adds the group to
 * manager.groups. It also builds a GroupDataManager over the group's "categories" and "packages"
 * subcollections and stores it in groupsById under the group id; updates register nothing. saved
 * is written before the latch is counted down, so a thread that waits on the latch and then reads
 * saved sees this result.
 */
package app.data;

import android.util.Log;

import app.group.model.Group;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Add or update group complete listener.
 */
public final class GroupSaveListener implements OnCompleteListener {
  public final DataManager manager;
  public final boolean isNewGroup;
  public final Group group;
  public final AtomicBoolean saved;
  public final CountDownLatch latch;

  public GroupSaveListener(DataManager manager, boolean isNewGroup, Group group,
                           AtomicBoolean saved, CountDownLatch latch) {
    this.manager = manager;
    this.isNewGroup = isNewGroup;
    this.group = group;
    this.saved = saved;
    this.latch = latch;
  }

  @Override
  public final void onComplete(Task task) {
    if (task.isSuccessful()) {
      if (isNewGroup) {
        manager.groups.add(group);

        CollectionReference categories = manager.firestore.collection("groups")
            .document(group.id).collection("categories");
        CollectionReference items = manager.firestore.collection("groups")
            .document(group.id).collection("packages");
        GroupDataManager groupData = new GroupDataManager(manager.appContext.get(), items, categories, group);
        manager.groupsById.put(group.id, groupData);
      }
    } else {
      Log.e("DataManager", "Error saving group.", task.getException());
    }
    saved.set(task.isSuccessful());
    latch.countDown();
  }
}
