/*
 * Handles the end of email account creation on the login activity. On success it logs and
 * refreshes the UI with the auth object's current user. On failure it logs the exception, shows a
 * short toast and refreshes the UI with no user. The progress dialog is dismissed in both cases.
 */
package app.ui.listeners;

import android.util.Log;
import android.widget.Toast;

import com.db.rastreioshare.UserPasswordLoginActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class EmailSignUpListener implements OnCompleteListener {
    public final UserPasswordLoginActivity activity;
    public EmailSignUpListener(UserPasswordLoginActivity activity){this.activity = activity;}
    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            Log.d("UserPassLoginActivity", "createUserWithEmail:success");
            activity.updateUI(activity.auth.getCurrentUser());
        } else {
            Log.w("UserPassLoginActivity", "createUserWithEmail:failure", task.getException());
            Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
            activity.updateUI(null);
        }
        activity.dismissProgress();
    }
}
