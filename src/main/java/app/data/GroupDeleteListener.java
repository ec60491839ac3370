package app.data;

import android.util.Log;

/**
 * Delete group listener.
 */
public final class GroupDeleteListener implements d.c.b.b.m.c_2 {
  public final DataManager manager;

  public GroupDeleteListener(DataManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onComplete(d.c.b.b.m.h_2 task) {
    if (task.r()) {
      // Listeners are notified without a list reset, and a failure is only logged.
      manager.notifyListeners(false);
    } else {
      Log.e("DataManager", "Error deleting group.", task.m());
    }
  }
}
