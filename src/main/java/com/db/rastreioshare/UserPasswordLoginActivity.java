/*
 * Email and password sign-in screen backed by Firebase Authentication. onCreate binds the form
 * views and sends all four buttons to onClick. For create-account and sign-in, onClick validates
 * the fields, shows progress and hands the asynchronous result to a listener object built around
 * this activity. updateUI is the one place that switches between the entry form and the signed-in
 * panel, and it also dismisses progress. validateForm only rejects empty fields, so any other
 * check on the email or password is left to Firebase.
 */
package com.db.rastreioshare;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.EmailSignUpListener;
import app.ui.listeners.SignInListener;
import app.ui.listeners.VerifyEmailListener;

public class UserPasswordLoginActivity extends BaseActivity implements
        View.OnClickListener {

    // [START declare_auth]
    public FirebaseAuth auth;
    // [END declare_auth]

    public TextView statusText;
    public TextView detailText;
    public EditText emailField;
    public EditText passwordField;

    // [START on_create]
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);

        // Views
        statusText = findViewById(R.id.status);
        detailText = findViewById(R.id.detail);
        emailField = findViewById(R.id.fieldEmail);
        passwordField = findViewById(R.id.fieldPassword);

        // Buttons
        findViewById(R.id.emailSignInButton).setOnClickListener(this);
        findViewById(R.id.emailCreateAccountButton).setOnClickListener(this);
        findViewById(R.id.signOutButton).setOnClickListener(this);
        findViewById(R.id.verifyEmailButton).setOnClickListener(this);

        // [START initialize_auth]
        auth = FirebaseAuth.getInstance();
        // [END initialize_auth]
    }
    // [END on_create]

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, and a view whose id matches no branch is ignored.
        int i = v.getId();
        if (i == R.id.emailCreateAccountButton) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            // The email is logged at debug level before validation runs, so even an empty or
            // rejected address reaches the log.
            Log.d("UserPassLoginActivity", "createAccount:" + email);
            // Validation comes before showProgress, so a rejected form returns without leaving a
            // progress indicator on screen.
            if (!validateForm()) {
                return;
            }

            // The listener is registered with this activity, so under the Task API it is dropped
            // when the activity stops and a late result is not delivered.
            showProgress();

            // [START create_user_with_email]
            auth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new EmailSignUpListener(this));
            // [END create_user_with_email]

        } else if (i == R.id.emailSignInButton) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            Log.d("UserPassLoginActivity", "signIn:" + email);
            if (!validateForm()) {
                return;
            }

            showProgress();

            // [START sign_in_with_email]
            auth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new SignInListener(this));
            // [END sign_in_with_email]
        } else if (i == R.id.signOutButton) {
            auth.signOut();
            // Passing null makes updateUI show the entry form again; it also dismisses progress
            // even when none was shown.
            updateUI(null);
        } else if (i == R.id.verifyEmailButton) {
            // The button is disabled before the request is sent, so taps made while it runs cannot
            // send the mail again.
            findViewById(R.id.verifyEmailButton).setEnabled(false);

            // The verify button is only visible in the signed-in panel that updateUI shows for a
            // non-null user.
            final FirebaseUser user = auth.getCurrentUser();

            // [START send_email_verification]
            user.sendEmailVerification()
                    .addOnCompleteListener(this, new VerifyEmailListener(this, user));
            // [END send_email_verification]
        }
    }

    /**
     * Given a user, this shows the email, verified flag and uid and swaps the form for the
     * signed-in buttons; given null, it reverses that. Progress is dismissed in both cases.
     */
    public final void updateUI(FirebaseUser user) {
        dismissProgress();
        if (user != null) {
            statusText.setText(getString(R.string.emailpassword_status_fmt,
                    user.getEmail(), user.isEmailVerified()));
            detailText.setText(getString(R.string.firebase_status_fmt, user.getUid()));

            findViewById(R.id.emailPasswordButtons).setVisibility(View.GONE);
            findViewById(R.id.emailPasswordFields).setVisibility(View.GONE);
            findViewById(R.id.signedInButtons).setVisibility(View.VISIBLE);

            // The button is enabled only while the email is unverified, so a verified user cannot
            // request another mail.
            findViewById(R.id.verifyEmailButton).setEnabled(!user.isEmailVerified());
        } else {
            statusText.setText(R.string.signed_out);
            // Null clears the detail line, so no uid remains after sign-out.
            detailText.setText(null);

            findViewById(R.id.emailPasswordButtons).setVisibility(View.VISIBLE);
            findViewById(R.id.emailPasswordFields).setVisibility(View.VISIBLE);
            findViewById(R.id.signedInButtons).setVisibility(View.GONE);
        }
    }

    /**
     * Both fields are checked on every call without stopping early, so both errors can show at
     * once. For example, an empty email with password "abc" sets the email error, clears the
     * password error and returns false.
     */
    public final boolean validateForm() {
        boolean valid = true;

        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailField.setError("Required.");
            valid = false;
        } else {
            emailField.setError(null);
        }

        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            passwordField.setError("Required.");
            valid = false;
        } else {
            passwordField.setError(null);
        }

        return valid;
    }
}
