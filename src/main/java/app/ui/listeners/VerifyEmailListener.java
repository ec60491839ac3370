/*
 * Handles the result of sending a verification email for a given user from the login activity. It
 * first re-enables the verify button, then shows a toast naming the user's email on success, or
 * logs the exception and shows a failure toast.
 */
package app.ui.listeners;

import android.util.Log;
import android.widget.Toast;

import com.db.rastreioshare.R;
import com.db.rastreioshare.UserPasswordLoginActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;

import app.text.TextHelpers;

public class VerifyEmailListener implements OnCompleteListener<Void> {
    public final UserPasswordLoginActivity activity;
    /**
     * Captured at construction, so the success message names this user even if the signed-in user
     * changes before the task completes.
     */
    public final FirebaseUser user;

    public VerifyEmailListener(UserPasswordLoginActivity activity, FirebaseUser user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void onComplete(Task<Void> task) {
        // Re-enable button
        // Re-enabled whatever the result, so the user can request again after a failure.
        activity.findViewById(R.id.verifyEmailButton).setEnabled(true);

        if (task.isSuccessful()) {
            Toast.makeText(activity,
                    TextHelpers.newBuilderFromString("Verification email sent to ")
                            .append(user.getEmail())
                            .toString(),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Logged at error level with the task's exception attached, while the toast shows only
            // a fixed message.
            Log.e("UserPassLoginActivity", "sendEmailVerification", task.getException());
            Toast.makeText(activity,
                    "Failed to send verification email.",
                    Toast.LENGTH_SHORT).show();
        }
    }

}
