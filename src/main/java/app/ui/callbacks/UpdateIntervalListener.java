/*
 * Saves the package update interval typed into the settings dialog, raising it to a minimum that
 * depends on premium status, then reloads the settings screen. Text that is not a number, or a
 * save that returns false, ends with an error snackbar.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.R;
import com.db.rastreioshare.fragment.SettingsFragment;
import com.google.android.material.snackbar.Snackbar;

import app.tracking2.ConfigUtils;
import app.tracking2.SnackbarHelper;

/**
 * On update package interval edit text dialog finished.
 */
public final class UpdateIntervalListener implements DialogInterface.OnClickListener {
  public final SettingsFragment fragment;
  public final EditText intervalInput;
  public final View view;

  public UpdateIntervalListener(SettingsFragment fragment, EditText intervalInput, View view) {
    this.fragment = fragment;
    this.intervalInput = intervalInput;
    this.view = view;
  }

  @Override
  public final void onClick(DialogInterface dialog, int button) {
    String value = intervalInput.getText().toString();
    try {
      int interval = Integer.parseInt(value);
      // Without premium, 10 or 20 is stored as 30 and a snackbar explains the minimum. With
      // premium, 10 is stored as 15. Input of 45 is stored as 45 either way, since values of 30 or
      // more take the else branch.
      if (!ConfigUtils.isPremium(view.getContext()) && interval < 30) {
        // Without premium the interval is raised to 30 minutes.
        if (ConfigUtils.setUpdateInterval(fragment.getContext(), 30)) {
          SnackbarHelper.make(view, R.string.minimum_update_packages_interval, Snackbar.LENGTH_SHORT).show();
          fragment.loadSettings(fragment.getContext());
          return;
        }
      } else {
        int minutes = interval < 15 ? 15 : interval;
        if (ConfigUtils.setUpdateInterval(fragment.getContext(), minutes)) {
          fragment.loadSettings(fragment.getContext());
          return;
        }
      }
      MainActivity.applySettings(fragment.getContext());
    } catch (NumberFormatException e) {
      Log.e("SettingsFragment", "Saving update interval time", e);
    }
    SnackbarHelper.make(view, R.string.error_saving_field, Snackbar.LENGTH_SHORT).show();
  }
}
