package app.data;

import android.util.Log;

/**
 * Write onComplete() listener.
 */
public final class GroupWriteListener implements d.c.b.b.m.c_2 {
  public final GroupDataManager manager;

  public GroupWriteListener(GroupDataManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onComplete(d.c.b.b.m.h_2 task) {
    if (task.r()) {
      // Observers are notified only after a successful write, and a failure is only logged.
      manager.notifyChanged();
    } else {
      Exception e = task.m();
      Log.e("GroupDataManager", "write:onComplete:failed", e);
    }
  }
}
