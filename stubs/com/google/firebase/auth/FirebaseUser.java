// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth), which is not served here:
// an e-mail and password account of the FirebaseAuth stand-in. As in Firebase, such an account
// has no display name and no photo until a profile sets them, and its e-mail stays unverified.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Holds only a uid and an e-mail; nothing here can set a name or a photo or verify the e-mail.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isEmailVerified() {
        return false;
    }

    /** No mail leaves this process; the task succeeds. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
