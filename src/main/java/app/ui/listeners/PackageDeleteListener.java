/*
 * Handles the delete confirmation on the package screen. On the positive button it removes the
 * screen's package through the data manager singleton and closes the activity. Any button
 * dismisses the dialog.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.db.rastreioshare.ShowPackageActivity;

import app.data.DataManager;

public final class PackageDeleteListener implements DialogInterface.OnClickListener {
    public final ShowPackageActivity activity;

    public PackageDeleteListener(ShowPackageActivity activity){ this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            DataManager.getInstance().removePackage(activity.packageData);
            activity.finish();
        }
        dialog.dismiss();
    }
}
