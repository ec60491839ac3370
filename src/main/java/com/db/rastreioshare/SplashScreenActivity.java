/*
 * Launcher screen that decides where the user goes next. onStart sends a user who is not signed in
 * to the login screen. Otherwise it starts DataManager and opens the main screen either right
 * away, when initialize reports the data is ready, or later from the onStateChanged callback.
 * openMainActivity passes the package extras, the first-use flag and any link query parameters on
 * to the main screen.
 */
package com.db.rastreioshare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.ui.listeners.BaseActivity;
import app.data.DataManager;
import app.tracking2.SnackbarHelper;

/**
 * Launcher activity
 * Choose what is the correct activity to open
 */
public class SplashScreenActivity extends BaseActivity implements DataManager.StateListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SnackbarHelper is initialised here, before the layout is set.
        SnackbarHelper.init(this);
        setContentView(R.layout.activity_splash_screen);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Without a signed-in user, the splash screen is finished so the back button does not
        // return to it.
        if (user == null) {
            Intent myIntent = new Intent(this, ProvidersLoginActivity.class);

            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(myIntent);

            finish();

            return;
        }

        DataManager dataManager = DataManager.getInstance();
        // The listener is registered before initialize, so a state change fired during loading
        // still reaches this screen.
        if (!dataManager.refreshListeners.contains(this)) {
            dataManager.refreshListeners.add(this);
        }

        boolean ready = DataManager.initialize(this);

        // When the data is not ready yet, onStateChanged opens the main screen later.
        if (ready) {
            openMainActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart registers again when the screen comes back.
        DataManager.getInstance().refreshListeners.remove(this);
    }

    @Override
    public void onStateChanged(boolean reload) {
        openMainActivity();
    }

    public final void openMainActivity() {
        // The listener is removed first so another state change cannot open the main screen a
        // second time.
        DataManager.getInstance().refreshListeners.remove(this);

        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("argument.package.trackingCode")) {
                    String trackingCode = intent.getExtras().getString("argument.package.trackingCode");
                    String groupId = intent.getExtras().getString("argument.package.groupId");
                    myIntent.putExtra("argument.package.trackingCode", trackingCode);
                    myIntent.putExtra("argument.package.groupId", groupId);
                }
                if (intent.getExtras().containsKey("argument.firstUse")) {
                    // Only the key's presence is checked; the forwarded value is always the string
                    // "true".
                    myIntent.putExtra("argument.firstUse", "true");
                }
            }

            if (data != null) {
                // Query parameters from a link opened with this screen are forwarded under their
                // own keys.
                String inciteToken = data.getQueryParameter("token");
                String groupId = data.getQueryParameter("id");
                myIntent.putExtra("argument.inciteToke", inciteToken);
                myIntent.putExtra("argument.groupId", groupId);
            }
        }

        startActivity(myIntent);

        finish();
    }

}
