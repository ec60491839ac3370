/*
 * Once data is ready, starts a SaveItemsTask for the current group only when none is recorded in
 * its updateTask. Otherwise it reports false at once, which still clears the fragment's loading
 * state. The current group must be set.
 */
package app.ui.callbacks;

import com.db.rastreioshare.fragment.PackagesFragment;

import app.data.DataManager;
import app.data.GroupDataManager;

/**
 * Starts the packages update of the current group once data is ready.
 */
public final class PackagesFetchCallback implements DataManager.OnDoneListener {
  public final PackagesFragment fragment;

  public PackagesFetchCallback(PackagesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onDone() {
    DataManager manager = DataManager.getInstance();
    PackagesLoadListener listener = new PackagesLoadListener(fragment);
    GroupDataManager groupData = manager.currentGroup;
    if (groupData.updateTask == null) {
      (groupData.updateTask = new GroupDataManager.SaveItemsTask(listener))
          .execute(groupData);
    } else {
      listener.onUpdateResult(false);
    }
  }
}
