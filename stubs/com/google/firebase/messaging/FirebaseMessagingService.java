// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging), which is
// not served here: the service that push messages are handed to. Nothing delivers pushes here; a
// caller (a test) may hand one to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
