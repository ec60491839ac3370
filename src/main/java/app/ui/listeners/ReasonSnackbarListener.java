/*
 * On click, shows the package's history as an "update reason" in a long snackbar over the main
 * view and writes the same text to the debug log.
 */
package app.ui.listeners;

import android.graphics.Color;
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
        // The history is joined by string concatenation, so a null history shows as "null".
        String message = "Update reason: " + activity.packageData.history;
        // A long snackbar whose text is forced to white. The same message is also logged.
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.main_view), message, Snackbar.LENGTH_LONG);
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();
        Log.d("ShowPackageActivity", message);
    }
}
