package app.data;

import android.util.Log;

import d.c.d.x.z;
import app.group.model.Group;

import java.util.List;

/**
 * Fetch groups complete listener.
 */
public final class GroupsFetchListener implements d.c.b.b.m.c_2 {
  public final DataManager manager;
  public final DataManager.OnDoneListener callback;

  public GroupsFetchListener(DataManager manager, DataManager.OnDoneListener callback) {
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public final void onComplete(d.c.b.b.m.h_2 task) {
    if (task.r() && task.n() != null) {
      List<d.c.d.x.l_2> documents = ((z) task.n()).g();
      // The list is rebuilt from scratch, and map entries for the returned ids are replaced.
      manager.groups.clear();

      for (d.c.d.x.l_2 document : documents) {
        Group group = new Group(document.c(), document.a());
        manager.groups.add(group);

        d.c.d.x.i_2 categories = manager.firestore.a("groups")
            .c(group.id).a("categories");
        d.c.d.x.i_2 items = manager.firestore.a("groups")
            .c(group.id).a("packages");
        GroupDataManager groupData = new GroupDataManager(manager.appContext.get(), items, categories, group);
        manager.groupsById.put(group.id, groupData);
      }
      // The previous group is restored once and only if it still exists; its id is cleared first,
      // so later fetches do not switch again.
      if (!manager.previousGroupId.isEmpty() && manager.groupsById.containsKey(manager.previousGroupId)) {
        String groupId = manager.previousGroupId;
        manager.previousGroupId = "";
        manager.setCurrentGroup(groupId);
      }
      manager.notifyListeners(false);
    } else {
      Log.e("DataManager", "Error getting groups.", task.m());
    }
    // The callback runs even on failure, so callers waiting on it are not left hanging.
    if (callback != null) {
      callback.onReady();
    }
  }
}
