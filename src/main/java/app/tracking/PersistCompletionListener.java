package app.tracking;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;

public final class PersistCompletionListener implements OnCompleteListener {

    public final CountDownLatch latch;

    public PersistCompletionListener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onComplete(Task taskResult) {
        if (!taskResult.isSuccessful()) {
            Log.e("TrackingWorker", "Error persisting package", taskResult.getException());
        }

        // The count is released whether or not the task succeeded, so a thread waiting on the latch
        // is never left blocked by a failed result.
        latch.countDown();
    }
}
