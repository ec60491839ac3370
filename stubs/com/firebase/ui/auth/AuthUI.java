// Stand-in for FirebaseUI's AuthUI (com.firebase.ui.auth, firebaseui-auth), which is not served
// here: the sign-in service. Signing out signs out of the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public final class AuthUI {
    private static final AuthUI instance = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return instance;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // Completes at once; FirebaseUI's signOut also signs out of linked identity providers
        // first.
        return Tasks.forResult(null);
    }
}
