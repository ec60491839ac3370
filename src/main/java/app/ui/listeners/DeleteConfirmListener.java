package app.ui.listeners;

import android.content.DialogInterface;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.MainActivity.ActivityCallback;

import app.data.DataManager;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String code;
    public final String label;
    public DeleteConfirmListener(MainActivity activity, String code, String label){
        this.activity = activity;
        this.code = code;
        this.label = label;
    }
    @Override
    public final void onClick(DialogInterface d, int which) {
        // Only the positive button (-1) starts the join-group task for this group id (code) and
        // token (label). Any other button just closes the dialog.
        if (which == -1) {
            DataManager.getInstance();
            ActivityCallback callback = new ActivityCallback(activity);
            new DataManager.JoinGroupTask(code, label, callback).execute(new Void[0]);
        }
        d.dismiss();
    }
}
