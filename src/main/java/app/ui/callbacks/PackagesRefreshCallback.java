/*
 * When the awaited work finishes, hides the loading indicator of the packages list fragment that
 * the options dialog belongs to.
 */
package app.ui.callbacks;

import com.db.rastreioshare.fragment.PackagesFragment.PackageOptionsDialog;

import app.data.DataManager;

/**
 * Hides the packages loading indicator when done.
 */
public final class PackagesRefreshCallback implements DataManager.OnDoneListener {
  public final PackageOptionsDialog fragment;

  public PackagesRefreshCallback(PackageOptionsDialog fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onDone() {
    fragment.packagesFragment.setLoading(false);
  }
}
