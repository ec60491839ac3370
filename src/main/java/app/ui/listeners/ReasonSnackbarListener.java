package app.ui.listeners;

import android.util.Log;
import android.view.View;

import com.db.rastreioshare.ShowPackageActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class ReasonSnackbarListener implements View.OnClickListener {
    public final ShowPackageActivity activity;
    public ReasonSnackbarListener(ShowPackageActivity activity){ this.activity = activity; }
    @Override
    public final void onClick(View v) {
        String message = "Update reason: " + activity.trackedPackage.updateReason;
        // A short snackbar whose text is forced to white (-1 is 0xFFFFFFFF). The same message is
        // also logged.
        Snackbar snackbar = Snackbar.j(activity.rootView, message, 0);
        ((SnackbarContentLayout) snackbar.c_4.getChildAt(0)).getMessageView().setTextColor(-1);
        snackbar.k();
        Log.d("ShowPackageActivity", message);
    }
}
