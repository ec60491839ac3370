package com.db.rastreioshare.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.db.rastreioshare.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TrackingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("TrackingService", "From: " + remoteMessage.getFrom());
        // Messages arrive on a thread without a looper: the toast is shown from the main one.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "Updating workers!!", Toast.LENGTH_LONG).show());
        MainActivity.schedulePackageTracking(getApplicationContext());
    }
}
