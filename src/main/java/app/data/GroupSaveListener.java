package app.data;

import android.util.Log;

import app.group.model.Group;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Add or update group complete listener.
 */
public final class GroupSaveListener implements d.c.b.b.m.c_2 {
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
  public final void onComplete(d.c.b.b.m.h_2 task) {
    if (task.r()) {
      // Only a new group is added to the list and map, and an update changes nothing here.
      if (isNewGroup) {
        manager.groups.add(group);

        d.c.d.x.i_2 categories = manager.firestore.a("groups")
            .c(group.id).a("categories");
        d.c.d.x.i_2 items = manager.firestore.a("groups")
            .c(group.id).a("packages");
        // Each group gets its own data manager over its packages and categories subcollections,
        // keyed by group id.
        GroupDataManager groupData = new GroupDataManager(manager.appContext.get(), items, categories, group);
        manager.groupsById.put(group.id, groupData);
      }
    } else {
      Log.e("DataManager", "Error saving group.", task.m());
    }
    // The result is set before countDown, so a thread waiting on the latch reads the final value.
    saved.set(task.r());
    latch.countDown();
  }
}
