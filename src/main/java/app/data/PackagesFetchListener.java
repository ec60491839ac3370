/*
 * Rebuilds a GroupDataManager's package list from a Firestore query result, tagging each package
 * with the current group's id, sorting the list, initialising each item and then notifying the
 * manager. The syncing flag is cleared only on success, and a failure leaves both the list and the
 * flag untouched. The latch is counted down in every case, so a thread waiting on it is released.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import app.group.model.PackageModel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Fetch packages listener.
 */
public final class PackagesFetchListener implements OnCompleteListener {
  public final GroupDataManager manager;
  public final CountDownLatch latch;

  public PackagesFetchListener(GroupDataManager manager, CountDownLatch latch) {
    this.manager = manager;
    this.latch = latch;
  }

  @Override
  public final void onComplete(Task task) {
    if (task.isSuccessful() && task.getResult() != null) {
      List<DocumentSnapshot> documents = ((QuerySnapshot) task.getResult()).getDocuments();
      manager.items.clear();

      // With no current group, every package gets a null groupId.
      String groupId = manager.currentGroup != null ? manager.currentGroup.id : null;
      for (DocumentSnapshot document : documents) {
        if (document.getData() != null) {
          PackageModel item = new PackageModel(document.getId(), document.getData());
          item.groupId = groupId;
          manager.items.add(item);
        }
      }
      // A sort failure is logged and the items keep their fetch order instead of aborting the
      // refresh.
      try {
        Collections.sort(manager.items);
      } catch (Exception e) {
        Log.e("GroupDataManager", "Sorting packages", e);
      }
      for (PackageModel item : manager.items) {
        item.init();
      }
      manager.notifyChanged();
      manager.syncing = false;
    } else {
      Log.w("GroupDataManager", "Error getting packages.", task.getException());
    }
    latch.countDown();
  }
}
