/*
 * Calls notifyListeners(false) on the DataManager instance whenever a broadcast arrives, ignoring
 * the intent's contents.
 */
package com.db.rastreioshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.DataManager;

public class TrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DataManager.getInstance().notifyListeners(false);
    }
}
