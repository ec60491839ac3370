/*
 * Reacts to the end of a group delete: a success triggers the DataManager's listener notification
 * with false, while a failure is only logged and notifies nobody.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Delete group listener.
 */
public final class GroupDeleteListener implements OnCompleteListener {
  public final DataManager manager;

  public GroupDeleteListener(DataManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onComplete(Task task) {
    if (task.isSuccessful()) {
      manager.notifyListeners(false);
    } else {
      Log.e("DataManager", "Error deleting group.", task.getException());
    }
  }
}
