/*
 * The entry screen for users who are not signed in. Its one button opens the e-mail and password
 * sign-in screen. Each time it resumes, including on return from that screen, it checks
 * FirebaseAuth. Once a user exists it starts the splash screen and finishes, so back does not
 * return here.
 */
package com.db.rastreioshare;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import app.ui.listeners.BaseActivity;

/**
 * Sign-in screen: leads to the e-mail and password sign-in, and goes on to the splash screen once a
 * user is signed in.
 */
public class ProvidersLoginActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_providers_login);
        findViewById(R.id.providers_login_email).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the sign-in screen with a user: the splash screen sets the data up.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, UserPasswordLoginActivity.class));
    }
}
