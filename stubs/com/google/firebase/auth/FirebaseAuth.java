// Stand-in for Firebase Authentication's FirebaseAuth (firebase-auth), which is not served here.
// E-mail and password accounts live in memory for the whole process. Creating an account signs
// it in; a taken e-mail on sign-up, and an unknown e-mail or a wrong password on sign-in, fail
// the task. Every call returns a Task of the real play-services-tasks library, already complete.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    // E-mail -> account's user and password.
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser = null;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Accepts any e-mail and password, even ones shorter than six characters, which Firebase
     * rejects. Failures here are plain Exceptions rather than firebase-auth's specific exception
     * types.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return Tasks.forException(
                    new Exception("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email);
        users.put(email, user);
        passwords.put(email, password);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user record corresponding to"
                    + " this identifier. The user may have been deleted."));
        }
        if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new Exception(
                    "The password is invalid or the user does not have a password."));
        }
        FirebaseUser user = users.get(email);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    /**
     * Unlike Firebase's signOut, this notifies no auth state listeners.
     */
    public synchronized void signOut() {
        currentUser = null;
    }
}
