/*
 * Completion handler for a write made through a GroupDataManager: success calls the manager's
 * notifyChanged, and failure logs the task's exception without notifying.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Write onComplete() listener.
 */
public final class GroupWriteListener implements OnCompleteListener {
  public final GroupDataManager manager;

  public GroupWriteListener(GroupDataManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onComplete(Task task) {
    if (task.isSuccessful()) {
      manager.notifyChanged();
    } else {
      Exception e = task.getException();
      Log.e("GroupDataManager", "write:onComplete:failed", e);
    }
  }
}
