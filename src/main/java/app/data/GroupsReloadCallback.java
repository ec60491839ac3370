/*
 * Completion callback that notifies the DataManager's listeners with true, unlike the fetch
 * listeners, which pass false.
 */
package app.data;

/**
 * Groups data reloaded listener.
 */
public final class GroupsReloadCallback implements DataManager.OnDoneListener {
  public final DataManager manager;

  public GroupsReloadCallback(DataManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onDone() {
    manager.notifyListeners(true);
  }
}
