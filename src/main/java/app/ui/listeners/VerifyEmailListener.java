package app.ui.listeners;

import android.util.Log;
import android.widget.Toast;

import com.db.rastreioshare.R;
import com.db.rastreioshare.UserPasswordLoginActivity;

import d.c.b.b.m.c_2;
import d.c.b.b.m.h_2;

import app.text.TextHelpers;

public class VerifyEmailListener implements c_2<Void> {
    public final UserPasswordLoginActivity activity;
    public final d.c.d.q.r user;

    public VerifyEmailListener(UserPasswordLoginActivity activity, d.c.d.q.r user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void onComplete(h_2<Void> task) {
        // Re-enable button
        UserPasswordLoginActivity activity = this.activity;
        // Re-enabled whatever the result, so the user can request again after a failure.
        activity.findViewById(R.id.verifyEmailButton).setEnabled(true);

        // Success names the user's address. Failure logs the exception and shows a generic toast.
        if (task.r()) {
            Toast.makeText(activity,
                    TextHelpers.newBuilderFromString("Verification email sent to ")
                            .append(user.N())
                            .toString(),
                    Toast.LENGTH_SHORT).show();
        } else {
            Log.e("UserPassLoginActivity", "sendEmailVerification", task.m());
            Toast.makeText(activity,
                    "Failed to send verification email.",
                    Toast.LENGTH_SHORT).show();
        }
    }

}
