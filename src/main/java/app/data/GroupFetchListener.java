package app.data;

import android.util.Log;

import app.group.model.Group;

/**
 * Fetch single group complete listener.
 */
public final class GroupFetchListener implements d.c.b.b.m.c_2 {
  public final DataManager manager;
  public final Group group;
  public final DataManager.OnDoneListener callback;

  public GroupFetchListener(DataManager manager, Group group, DataManager.OnDoneListener callback) {
    this.manager = manager;
    this.group = group;
    this.callback = callback;
  }

  @Override
  public final void onComplete(d.c.b.b.m.h_2 task) {
    // A failed fetch, a missing document or null data leaves the group unchanged.
    if (task.r() && task.n() != null && ((d.c.d.x.l_2) task.n()).a() != null) {
      group.populateFrom(((d.c.d.x.l_2) task.n()).a());
    } else {
      Log.e("DataManager", "Error getting groups.", task.m());
    }
    // The callback runs before listeners are notified, and both run even on failure.
    if (callback != null) {
      callback.onReady();
    }
    manager.notifyListeners(false);
  }
}
