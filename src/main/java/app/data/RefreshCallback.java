/*
 * Completion handler for a write that needs no local bookkeeping: success notifies DataManager
 * listeners through the manager, and failure only logs the exception.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class RefreshCallback implements OnCompleteListener {
    public final GroupDataManager manager;

    public RefreshCallback(GroupDataManager manager) {
        this.manager = manager;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            manager.notifyChanged();
        } else {
            Log.e("GroupDataManager", "write:onComplete:failed", task.getException());
        }
    }
}
