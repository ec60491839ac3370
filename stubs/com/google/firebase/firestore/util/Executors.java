// Stand-in for Cloud Firestore's com.google.firebase.firestore.util.Executors (firebase-firestore),
// which is not served here.
package com.google.firebase.firestore.util;

import java.util.concurrent.Executor;

public final class Executors {
    /** Runs each task at once on the calling thread. */
    public static final Executor DIRECT_EXECUTOR = Runnable::run;

    private Executors() {
    }
}
