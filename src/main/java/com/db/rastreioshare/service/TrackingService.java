package com.db.rastreioshare.service;

import android.util.Log;
import android.widget.Toast;

import com.db.rastreioshare.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import d.c.d.d0.g0;

public class TrackingService extends FirebaseMessagingService {

    @Override
    public void f(g0 remoteMessage) {
        Log.d("TrackingService", "From: " + remoteMessage.p.getString("from"));
        Toast.makeText(getApplicationContext(), "Updating workers!!", Toast.LENGTH_LONG).show();
        MainActivity.schedulePackageTracking(getApplicationContext());
    }
}
