package app.ui.listeners;

import android.util.Log;
import android.widget.Toast;

import com.db.rastreioshare.R;
import com.db.rastreioshare.UserPasswordLoginActivity;

import d.c.b.b.m.c_2;
import d.c.b.b.m.h_2;

public final class SignInListener implements c_2 {
    public final UserPasswordLoginActivity activity;

    public SignInListener(UserPasswordLoginActivity activity){this.activity = activity;}
    @Override
    public final void onComplete(h_2 task) {
        if (task.r()) {
            Log.d("UserPassLoginActivity", "signInWithEmail:success");
            activity.updateUI(activity.auth.f);
        } else {
            Log.w("UserPassLoginActivity", "signInWithEmail:failure", task.m());
            Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
            activity.updateUI(null);
        }
        // A failure also sets the auth-failed status text, after updateUI(null) has run. Progress
        // is dismissed on both paths.
        if (!task.r()) {
            activity.statusText.setText(R.string.auth_failed);
        }
        activity.dismissProgress();
    }
}
