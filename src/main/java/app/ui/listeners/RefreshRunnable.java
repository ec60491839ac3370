/*
 * Runs the main activity's static tracking routine for the activity it holds, for posting as a
 * deferred task.
 */
package app.ui.listeners;

import com.db.rastreioshare.MainActivity;

public final class RefreshRunnable implements Runnable {
    public final MainActivity activity;
    public RefreshRunnable(MainActivity activity){this.activity = activity;}
    @Override
    public final void run() {
        MainActivity.runTracking(activity);
    }
}
