// Stand-in for Cloud Firestore's com.google.firebase.firestore.util.Util (firebase-firestore),
// which is not served here: the generator of document ids.
package com.google.firebase.firestore.util;

import java.security.SecureRandom;
import java.util.Random;

public class Util {
    private static final String AUTO_ID_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random rand = new SecureRandom();

    /** A random 20-character document id. */
    public static String autoId() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            builder.append(AUTO_ID_ALPHABET.charAt(rand.nextInt(AUTO_ID_ALPHABET.length())));
        }
        return builder.toString();
    }
}
