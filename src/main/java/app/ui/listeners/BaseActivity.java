/*
 * Base activity that picks a dark or light theme from the app configuration, and a variant with or
 * without an action bar, before the subclass builds its views. It shares one lazily created
 * progress dialog, which `showProgress` and `dismissProgress` manage and `onStop` always closes.
 * Title setting is skipped when there is no support action bar.
 */
package app.ui.listeners;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.db.rastreioshare.R;

import app.tracking2.ConfigUtils;
import app.tracking2.SnackbarHelper;

/**
 * Serves as base for enabling dark/light themes per-app.
 * Provides utility functions for the progress dialog and title setting.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The theme is set here, so it only affects views a subclass inflates after calling
        // `super.onCreate`.
        if (ConfigUtils.isDarkModeEnabled(this)) {
            setTheme(hasActionBar() ? R.style.AppTheme_Dark : R.style.AppTheme_Dark_NoActionBar);
        } else {
            setTheme(hasActionBar() ? R.style.AppTheme_Light : R.style.AppTheme_Light_NoActionBar);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the dialog so it is not left showing over an activity that is no longer visible.
        dismissProgress();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    public void setTitleRes(int titleId) {
        setTitle(getString(titleId));
    }

    public void setTitle(String title) {
        if (getSupportActionBar() == null) {
            Log.d("BaseActivity", "TA NULO!!!");
            return;
        }
        // When the shared hide flag is set, the action bar is hidden and the title is not applied.
        if (SnackbarHelper.hideActionBar) {
            getSupportActionBar().hide();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    public void showProgress() {
        // The dialog is created once and reused by later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    /**
     * Subclasses return false here to get the NoActionBar theme variant.
     */
    public boolean hasActionBar() {
        return true;
    }
}
