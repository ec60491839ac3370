/*
 * Handles clicks on the invite prompt. It keeps the activity, group id and token captured when the
 * dialog was built, and on confirmation it hands them to the join task along with a callback on
 * that activity.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.MainActivity.ActivityCallback;

import app.data.DataManager;

public final class JoinGroupConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String groupId;
    public final String token;
    public JoinGroupConfirmListener(MainActivity activity, String groupId, String token){
        this.activity = activity;
        this.groupId = groupId;
        this.token = token;
    }
    @Override
    public final void onClick(DialogInterface d, int which) {
        // Only the positive button starts the join-group task for this group id and token. Any
        // other button just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ActivityCallback callback = new ActivityCallback(activity);
            new DataManager.JoinGroupTask(groupId, token, callback).execute();
        }
        // Dismiss runs for every button, so the positive path also closes the dialog once the task
        // has been started.
        d.dismiss();
    }
}
