package app.ui.listeners;

import android.util.Log;
import android.widget.Toast;

import com.db.rastreioshare.UserPasswordLoginActivity;

import d.c.b.b.m.c_2;
import d.c.b.b.m.h_2;

public final class EmailSignUpListener implements c_2 {
    public final UserPasswordLoginActivity activity;
    public EmailSignUpListener(UserPasswordLoginActivity activity){this.activity = activity;}
    @Override
    public final void onComplete(h_2 task) {
        // On success the UI gets the current user, and on failure it gets null. Progress is
        // dismissed on both paths.
        if (task.r()) {
            Log.d("UserPassLoginActivity", "createUserWithEmail:success");
            activity.updateUI(activity.auth.f);
        } else {
            Log.w("UserPassLoginActivity", "createUserWithEmail:failure", task.m());
            Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
            activity.updateUI(null);
        }
        activity.dismissProgress();
    }
}
