/*
 * Confirm handler for the package options dialog: the positive button asks DataManager to remove
 * the dialog's package, and every button, that one included, dismisses the dialog.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

import com.db.rastreioshare.fragment.PackagesFragment.PackageOptionsDialog;

import app.data.DataManager;

/**
 * Delete package dialog listener.
 */
public final class PackageDeleteListener implements DialogInterface.OnClickListener {
  public final PackageOptionsDialog fragment;

  public PackageDeleteListener(PackageOptionsDialog fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(DialogInterface dialog, int button) {
    if (button == DialogInterface.BUTTON_POSITIVE) {
      DataManager.getInstance().removePackage(fragment.packageItem);
    }
    dialog.dismiss();
  }
}
