// Stand-in for Firebase Authentication's AuthResult (firebase-auth), which is not served here:
// the result of a sign-up or sign-in by the FirebaseAuth stand-in.
package com.google.firebase.auth;

public interface AuthResult {
    /**
     * Has only getUser, unlike firebase-auth's.
     */
    FirebaseUser getUser();
}
