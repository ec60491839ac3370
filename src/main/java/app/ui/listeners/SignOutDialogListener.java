/*
 * Handles the sign-out confirmation dialog on the main screen.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.db.rastreioshare.MainActivity;
import com.firebase.ui.auth.AuthUI;

import app.data.DataManager;
import app.data.SignOutCompleteListener;

public final class SignOutDialogListener implements DialogInterface.OnClickListener {
     public final MainActivity activity;
     public SignOutDialogListener(MainActivity activity){this.activity = activity;}
    @Override
    public final void onClick(DialogInterface dialog, int button) {
        // Only confirming signs out, and the data manager is notified once the sign-out task
        // completes.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            DataManager dataManager = DataManager.getInstance();
            MainSignOutCallback callback = new MainSignOutCallback(activity);
            // Sign-out runs asynchronously. The completion listener receives the data manager
            // singleton and a callback bound to the main activity, so work that depends on
            // sign-out must go there and not after this line. The dialog is dismissed right away,
            // before sign-out finishes.
            AuthUI.getInstance().signOut(activity).addOnCompleteListener(new SignOutCompleteListener(dataManager, callback));
        }
        dialog.dismiss();
    }
}
