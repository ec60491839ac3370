package app.ui.listeners;

import android.util.Log;
import android.view.View;

import com.db.rastreioshare.R;
import com.db.rastreioshare.ShowPackageActivity;
import com.google.android.material.snackbar.Snackbar;

public final class ReasonSnackbarListener implements View.OnClickListener {
    public final ShowPackageActivity activity;
    public ReasonSnackbarListener(ShowPackageActivity activity){ this.activity = activity; }
    @Override
    public final void onClick(View v) {
        String message = "Update reason: " + activity.packageData.history;
        // A short snackbar whose text is forced to white (-1 is 0xFFFFFFFF). The same message is
        // also logged.
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.main_view), message, 0);
        snackbar.setTextColor(-1);
        snackbar.show();
        Log.d("ShowPackageActivity", message);
    }
}
