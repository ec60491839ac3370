// Stand-in for com.google.firebase.Timestamp (firebase-common), which is not served here. The
// Firestore stand-in hands back every java.util.Date written as one of these, as the real one does.
package com.google.firebase;

import java.util.Date;

/**
 * Has no equals or compareTo, unlike Firebase's Timestamp, which compares seconds and nanoseconds.
 */
public final class Timestamp {
    private final long seconds;
    private final int nanoseconds;

    public Timestamp(Date date) {
        long millis = date.getTime();
        long seconds = millis / 1000;
        int nanoseconds = (int) (millis % 1000) * 1000000;
        if (nanoseconds < 0) {
            seconds -= 1;
            nanoseconds += 1000000000;
        }
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public Date toDate() {
        return new Date(seconds * 1000 + nanoseconds / 1000000);
    }
}
