/*
 * Second step of syncFromServer: once categories are done, it starts the package query on
 * userDataRef and hands the caller's latch to PackagesFetchListener.
 */
package app.data;

import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.CountDownLatch;

public final class GroupsLoader implements DataManager.OnDoneListener {
    public final GroupDataManager manager;
    public final CountDownLatch latch;

    public GroupsLoader(GroupDataManager manager, CountDownLatch latch) {
        this.manager = manager;
        this.latch = latch;
    }

    @Override
    public void onDone() {
        manager.userDataRef.get().addOnCompleteListener(TaskExecutors.MAIN_THREAD, new PackagesFetchListener(manager, latch));
    }
}
