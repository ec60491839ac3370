/*
 * Runs once groups have been fetched: it logs the groupsById map, loads the current group's
 * configuration from the context, and then starts a ClearCacheTask for currentGroupId whose
 * completion notifies listeners through GroupsReloadCallback.
 */
package app.data;

import android.content.Context;
import android.util.Log;

/**
 * Groups fetched complete clear cache listener.
 */
public final class GroupsRefreshCallback implements DataManager.OnDoneListener {
  public final DataManager manager;
  public final Context context;

  public GroupsRefreshCallback(DataManager manager, Context context) {
    this.manager = manager;
    this.context = context;
  }

  @Override
  public final void onDone() {
    Log.d("DataManager", "mGroupsData: " + manager.groupsById);
    manager.loadCurrentGroupConfig(context);

    GroupsReloadCallback callback = new GroupsReloadCallback(manager);
    new DataManager.ClearCacheTask(manager, callback, false).execute(manager.currentGroupId);
  }
}
