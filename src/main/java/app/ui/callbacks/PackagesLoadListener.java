package app.ui.callbacks;

import com.db.rastreioshare.fragment.PackagesFragment;

import app.data.DataManager;

/**
 * Packages update finished callback listener.
 */
public final class PackagesLoadListener implements DataManager.UpdateCallback {
  public final PackagesFragment fragment;

  public PackagesLoadListener(PackagesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onUpdateResult(boolean success) {
    // The loadStarted flag is cleared and the indicator hidden whatever the success flag says.
    fragment.loadStarted = false;
    fragment.setLoading(false);
  }
}
