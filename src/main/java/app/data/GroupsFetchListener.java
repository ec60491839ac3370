/*
 * Rebuilds the DataManager's group list from a Firestore query over groups. For each group it
 * creates a GroupDataManager bound to that group's "categories" and "packages" subcollections and
 * stores it in groupsById. After the list is built it may restore a previously selected group,
 * then notifies listeners with false. The optional callback runs after success and failure alike.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import app.group.model.Group;

import java.util.List;

/**
 * Fetch groups complete listener.
 */
public final class GroupsFetchListener implements OnCompleteListener {
  public final DataManager manager;
  public final DataManager.OnDoneListener callback;

  public GroupsFetchListener(DataManager manager, DataManager.OnDoneListener callback) {
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public final void onComplete(Task task) {
    if (task.isSuccessful() && task.getResult() != null) {
      List<DocumentSnapshot> documents = ((QuerySnapshot) task.getResult()).getDocuments();
      manager.groups.clear();

      for (DocumentSnapshot document : documents) {
        Group group = new Group(document.getId(), document.getData());
        manager.groups.add(group);

        CollectionReference categories = manager.firestore.collection("groups")
            .document(group.id).collection("categories");
        CollectionReference items = manager.firestore.collection("groups")
            .document(group.id).collection("packages");
        GroupDataManager groupData = new GroupDataManager(manager.appContext.get(), items, categories, group);
        manager.groupsById.put(group.id, groupData);
      }
      // The saved selection is restored only when it is non-empty and a group with that id was
      // just loaded, and it is blanked before setCurrentGroup so it is used at most once. For
      // example, previousGroupId "g1" with g1 fetched selects g1 and leaves ""; if g1 is absent,
      // the value is kept for a later fetch.
      if (!manager.previousGroupId.isEmpty() && manager.groupsById.containsKey(manager.previousGroupId)) {
        String groupId = manager.previousGroupId;
        manager.previousGroupId = "";
        manager.setCurrentGroup(groupId);
      }
      manager.notifyListeners(false);
    } else {
      Log.e("DataManager", "Error getting groups.", task.getException());
    }
    if (callback != null) {
      callback.onDone();
    }
  }
}
