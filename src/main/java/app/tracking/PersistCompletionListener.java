package app.tracking;

import android.util.Log;

import d.c.b.b.m.c_2;
import d.c.b.b.m.h_2;

import java.util.concurrent.CountDownLatch;

public final class PersistCompletionListener implements c_2 {

    public final CountDownLatch latch;

    public PersistCompletionListener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onComplete(h_2 taskResult) {
        if (!taskResult.r()) {
            Log.e("TrackingWorker", "Error persisting package", taskResult.m());
        }

        // The count is released whether or not r() is true, so a thread waiting on the latch is
        // never left blocked by a failed result.
        latch.countDown();
    }
}
