package app.data;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.ui.listeners.MainSignOutCallback;
import d.c.d.x.n0.s;

import java.util.concurrent.RejectedExecutionException;

/**
 * Sign out complete listener.
 */
public final class SignOutCompleteListener implements d.c.b.b.m.c_2 {
  public final DataManager manager;
  public final DataManager.SyncCallback listener;

  public SignOutCompleteListener(DataManager manager, DataManager.SyncCallback listener) {
    this.manager = manager;
    this.listener = listener;
  }

  @Override
  public final void onComplete(d.c.b.b.m.h_2 signOut) {
    // The sign-out task's result is not inspected, and cleanup runs either way; the reference is
    // taken before firestore is nulled below.
    FirebaseFirestore firestore = manager.firestore;
    // Terminates the Firestore instance on its async queue.
    d.c.b.b.m.i_2 completion = new d.c.b.b.m.i_2<>();
    d.c.d.x.n0.m_2 asyncQueue = firestore.e;
    d.c.d.x.d_2 terminateTask = new d.c.d.x.d_2(firestore, completion);
    d.c.d.x.n0.m_2.c_2 executor = asyncQueue.a_4;
    try {
      executor.p.execute(terminateTask);
    } catch (RejectedExecutionException e) {
      String simpleName = d.c.d.x.n0.m_2.class.getSimpleName();
      Object[] args = new Object[0];
      s.a(s.a.WARN, simpleName, "Refused to enqueue task after panic", args);
    }
    FirebaseAuth.getInstance().h();
    // The user fields and Firestore are cleared whether or not the terminate task was queued.
    manager.currentUser = null;
    manager.currentUserInfo = null;
    manager.firestore = null;
    ((MainSignOutCallback) listener).activity.finish();
  }
}
