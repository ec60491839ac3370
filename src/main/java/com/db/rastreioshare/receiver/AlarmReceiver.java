/*
 * Runs one tracking pass through MainActivity each time this receiver gets a broadcast, ignoring
 * the intent's contents apart from logging a debug line.
 */
package com.db.rastreioshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.db.rastreioshare.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmReceiver", "Received a broadcast message");
        MainActivity.runTrackingOnce(context);
    }
}
