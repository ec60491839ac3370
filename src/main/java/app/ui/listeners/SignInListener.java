/*
 * Handles the end of an email sign-in on the login activity. Success logs and refreshes the UI
 * with the auth object's current user. Failure logs the exception, shows a toast, refreshes the UI
 * with no user and sets the status text to the auth-failed string. The progress dialog is
 * dismissed either way.
 */
package app.ui.listeners;

import android.util.Log;
import android.widget.Toast;

import com.db.rastreioshare.R;
import com.db.rastreioshare.UserPasswordLoginActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class SignInListener implements OnCompleteListener {
    public final UserPasswordLoginActivity activity;

    public SignInListener(UserPasswordLoginActivity activity){this.activity = activity;}
    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            Log.d("UserPassLoginActivity", "signInWithEmail:success");
            activity.updateUI(activity.auth.getCurrentUser());
        } else {
            Log.w("UserPassLoginActivity", "signInWithEmail:failure", task.getException());
            Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
            activity.updateUI(null);
        }
        // Runs after `updateUI(null)`, so the failure text is set last and is what the status view
        // shows.
        if (!task.isSuccessful()) {
            activity.statusText.setText(R.string.auth_failed);
        }
        activity.dismissProgress();
    }
}
