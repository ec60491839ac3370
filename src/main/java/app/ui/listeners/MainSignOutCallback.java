/*
 * Callback object for sign-out completion that carries the main activity. The code here only
 * stores that activity.
 */
package app.ui.listeners;

import com.db.rastreioshare.MainActivity;

import app.data.DataManager;

public final class MainSignOutCallback implements DataManager.SyncCallback {
    public final MainActivity activity;
    public MainSignOutCallback(MainActivity activity){
        this.activity = activity;
    }
}
