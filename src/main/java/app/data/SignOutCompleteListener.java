package app.data;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.ui.listeners.MainSignOutCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Sign out complete listener.
 */
public final class SignOutCompleteListener implements OnCompleteListener {
  public final DataManager manager;
  public final DataManager.SyncCallback listener;

  public SignOutCompleteListener(DataManager manager, DataManager.SyncCallback listener) {
    this.manager = manager;
    this.listener = listener;
  }

  @Override
  public final void onComplete(Task signOut) {
    // The sign-out task's result is not inspected, and cleanup runs either way; the reference is
    // taken before firestore is nulled below.
    FirebaseFirestore firestore = manager.firestore;
    // Terminates the Firestore instance on its async queue.
    firestore.terminate();
    FirebaseAuth.getInstance().signOut();
    // The user fields, the user's groups and Firestore are cleared after the terminate call.
    manager.currentUser = null;
    manager.currentUserInfo = null;
    manager.groups.clear();
    manager.groupsById.clear();
    manager.currentGroup = null;
    manager.firestore = null;
    ((MainSignOutCallback) listener).activity.finish();
  }
}
