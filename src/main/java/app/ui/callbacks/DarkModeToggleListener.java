/*
 * Handles the dark-mode dialog: the confirm button flips the darkMode flag in the stored settings
 * JSON, reloads the settings screen, and schedules MainActivity to start again before ending the
 * process. Any other button only dismisses the dialog.
 */
package app.ui.callbacks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.fragment.SettingsFragment;

import app.tracking2.ConfigUtils;
import app.util.JsonStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On toggle dark mode dialog finished.
 */
public final class DarkModeToggleListener implements DialogInterface.OnClickListener {
  public final SettingsFragment fragment;
  public final Context context;

  public DarkModeToggleListener(SettingsFragment fragment, Context context) {
    this.fragment = fragment;
    this.context = context;
  }

  @Override
  public final void onClick(DialogInterface dialog, int button) {
    if (button == DialogInterface.BUTTON_POSITIVE) {
      boolean darkMode = ConfigUtils.isDarkModeEnabled(context);
      try {
        // A JSONException is only logged and the steps after the try still run, so the settings
        // reload and the restart happen even when nothing was saved.
        JSONObject config = ConfigUtils.getSettings(context);
        config.put("darkMode", !darkMode);
        JsonStorage.save(context, config, "/settings_data.json");
      } catch (JSONException e) {
        Log.e("ConfigUtils", "Setting dark mode", e);
      }
      fragment.loadSettings(context);
      // Restart the app shortly after exiting so the new theme is applied.
      PendingIntent restartIntent = PendingIntent.getActivity(
          context, 123456, new Intent(context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // The process exits only when an AlarmManager is available; otherwise it keeps running and
      // the dialog is dismissed.
      if (alarmManager != null) {
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100L, restartIntent);
        System.exit(0);
      }
    }
    dialog.dismiss();
  }
}
