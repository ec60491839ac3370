package com.db.rastreioshare.service;

import android.util.Log;
import android.widget.Toast;

import com.db.rastreioshare.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TrackingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("TrackingService", "From: " + remoteMessage.getFrom());
        Toast.makeText(getApplicationContext(), "Updating workers!!", Toast.LENGTH_LONG).show();
        MainActivity.schedulePackageTracking(getApplicationContext());
    }
}
