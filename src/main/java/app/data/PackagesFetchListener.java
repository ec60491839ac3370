package app.data;

import android.util.Log;

import d.c.d.x.z;
import app.group.model.PackageModel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Fetch packages listener.
 */
public final class PackagesFetchListener implements d.c.b.b.m.c_2 {
  public final GroupDataManager manager;
  public final CountDownLatch latch;

  public PackagesFetchListener(GroupDataManager manager, CountDownLatch latch) {
    this.manager = manager;
    this.latch = latch;
  }

  @Override
  public final void onComplete(d.c.b.b.m.h_2 task) {
    if (task.r() && task.n() != null) {
      List<d.c.d.x.l_2> documents = ((z) task.n()).g();
      manager.items.clear();

      // Items are tagged with the current group's id, or with null when no group is set.
      String groupId = manager.currentGroup != null ? manager.currentGroup.id : null;
      for (d.c.d.x.l_2 document : documents) {
        // Documents without data are skipped.
        if (document.a() != null) {
          PackageModel item = new PackageModel(document.c(), document.a());
          item.groupId = groupId;
          manager.items.add(item);
        }
      }
      // A failing comparison leaves the list in fetch order, and loading still goes on.
      try {
        Collections.sort(manager.items);
      } catch (Exception e) {
        Log.e("GroupDataManager", "Sorting packages", e);
      }
      // init runs after sorting, on every item that was kept.
      for (PackageModel item : manager.items) {
        item.init();
      }
      manager.notifyChanged();
      // syncing is cleared only on success.
      manager.syncing = false;
    } else {
      Log.w("GroupDataManager", "Error getting packages.", task.m());
    }
    // The latch is counted down on both paths, so a waiting thread always resumes.
    latch.countDown();
  }
}
