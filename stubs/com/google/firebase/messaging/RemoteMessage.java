// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging), which is not served
// here: a push message, its fields held in a Bundle ("from" is the sender).
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }
}
