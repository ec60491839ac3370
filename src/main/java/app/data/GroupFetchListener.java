/*
 * Fills one existing Group object in place from the Firestore document read for it. Only a
 * successful read with a non-null result and non-null data updates the group; otherwise an error
 * is logged. In both cases the optional callback runs first, and the DataManager listeners are
 * then notified with false.
 */
package app.data;

import android.util.Log;

import app.group.model.Group;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

/**
 * Fetch single group complete listener.
 */
public final class GroupFetchListener implements OnCompleteListener {
  public final DataManager manager;
  public final Group group;
  public final DataManager.OnDoneListener callback;

  public GroupFetchListener(DataManager manager, Group group, DataManager.OnDoneListener callback) {
    this.manager = manager;
    this.group = group;
    this.callback = callback;
  }

  @Override
  public final void onComplete(Task task) {
    if (task.isSuccessful() && task.getResult() != null && ((DocumentSnapshot) task.getResult()).getData() != null) {
      group.populateFrom(((DocumentSnapshot) task.getResult()).getData());
    } else {
      Log.e("DataManager", "Error getting groups.", task.getException());
    }
    if (callback != null) {
      callback.onDone();
    }
    manager.notifyListeners(false);
  }
}
