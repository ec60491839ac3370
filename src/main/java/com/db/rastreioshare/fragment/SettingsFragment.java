/*
 * Shows the app's settings as a RecyclerView list and acts on taps. loadSettings reads the current
 * values from ConfigUtils and the logged user from DataManager, builds one SettingsItem per row
 * and attaches a fresh SettingsAdapter that sends taps back to onClick. onClick switches on the
 * action tagged on the tapped view. Some actions open a screen or a dialog whose listener saves
 * the choice. Others change a setting at once and call loadSettings again so the list shows the
 * new value. settingsList is only created in onCreateView, so loadSettings depends on that having
 * run first.
 */
package com.db.rastreioshare.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.AboutActivity;
import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.R;

import app.data.DataManager;
import app.group.model.SettingsItem;
import app.tracking2.ConfigUtils;
import app.tracking2.HtmlMessageBuilder;
import app.ui.callbacks.BaseFragment;
import app.ui.callbacks.DarkModeToggleListener;
import app.ui.callbacks.DismissClickListener;
import app.ui.callbacks.UpdateIntervalListener;
import app.ui.list.SettingsAdapter;
import app.util.JsonStorage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Cached by loadSettings and read by onClick to choose dialog text, title style and text
     * colours, so it is only as fresh as the last reload.
     */
    public boolean darkMode;
    /**
     * Created in onCreateView; loadSettings replaces its adapter on every call.
     */
    public RecyclerView settingsList;

    @Override
    public boolean navigateUp() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive while the fragment is detached are ignored, because several branches
        // need the activity or the context.
        if (getActivity() == null || getContext() == null) {
            return;
        }
        // The action comes from the tag stored on the tapped row under TAG_SETTINGS_ACTION.
        switch ((SettingsItem.SettingsAction) v.getTag(R.id.TAG_SETTINGS_ACTION)) {
            case ABOUT:
                Intent intent = new Intent(getContext(), AboutActivity.class);
                startActivity(intent);
                break;
            // Logout confirmation is handed to the host activity, which must be a MainActivity for
            // this cast to succeed.
            case LOGOUT:
                ((MainActivity) getActivity()).showConfirmDialog();
                break;
            case UPDATE_INTERVAL:
                int padding = 0;
                if (getContext() != null) {
                    // The margin is 50 divided by densityDpi/160, so it is 50 at 160 dpi and 25 at
                    // 320 dpi.
                    padding = (int) (50 / (getContext().getResources().getDisplayMetrics().densityDpi / 160f));
                }
                final LinearLayout ll = new LinearLayout(getContext());
                ll.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                p.setMargins(padding, padding, padding, padding);
                EditText et = new EditText(getContext());
                et.setLayoutParams(p);
                et.setGravity(Gravity.START | Gravity.TOP);
                // The field takes digits only, on a single line, and starts out holding the
                // current interval.
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setLines(1);
                et.setMaxLines(1);
                et.setText(String.valueOf(ConfigUtils.getUpdateInterval(getContext())));

                TextView title = new TextView(getContext(), null, 0, darkMode ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
                title.setText(R.string.update_events_interval);
                title.setPadding(20, 20, 20, 20);
                // In dark mode the field text and the title text are forced to black.
                if (darkMode) {
                    et.setTextColor(v.getContext().getResources().getColor(R.color.black));
                    title.setTextColor(v.getContext().getResources().getColor(R.color.black));
                }
                ll.addView(et, p);

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setCustomTitle(title);
                builder.setView(ll);
                // Save hands the fragment, the field and the tapped view to
                // UpdateIntervalListener, which applies the new value; Cancel only dismisses the
                // dialog.
                builder.setPositiveButton(R.string.save, new UpdateIntervalListener(this, et, v));
                builder.setNegativeButton(R.string.cancel, DismissClickListener.instance);
                builder.show();
                break;
            case DARK_MODE:
                Context context = v.getContext();
                // A single listener instance is given to both the Yes and the No button.
                DarkModeToggleListener listener = new DarkModeToggleListener(this, context);
                AlertDialog.Builder builder3 = new HtmlMessageBuilder(getContext());
                // The question follows the cached flag: it asks about disabling when dark mode is
                // on and about enabling when it is off.
                builder3.setMessage(darkMode ? R.string.disable_dark_mode_sure : R.string.enable_dark_mode_sure);
                builder3.setPositiveButton(R.string.yes, listener);
                builder3.setNegativeButton(R.string.no, listener);
                builder3.show();
                break;
            case DEVELOPER_MODE:
                context = v.getContext();
                ConfigUtils.toggleDeveloperMode(context);
                // Reloading the list adds or removes the rows that are shown only in developer
                // mode.
                loadSettings(context);
                break;
            case UPDATE_EVENTS_AFTER_REGISTER:
                context = v.getContext();
                // Flips the flag by writing the negation of its current value under enableUpdate
                // in the settings JSON, then saving that JSON to /settings_data.json.
                boolean updateAfterRegister = ConfigUtils.isUpdateEnabled(context);
                try {
                    JSONObject json = ConfigUtils.getSettings(context);
                    json.put("enableUpdate", !updateAfterRegister);
                    JsonStorage.save(
                            context,
                            json,
                            "/settings_data.json");
                } catch (JSONException e) {
                    Log.e("ConfigUtils", "Setting developer mode", e);
                }
                // The list is reloaded even when the JSON write failed, and then it shows the
                // unchanged value.
                loadSettings(context);
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Settings list
        settingsList = rootView.findViewById(R.id.settings_list);
        // No adapter is set here; onResume fills the list through loadSettings.
        settingsList.setHasFixedSize(true);
        settingsList.setNestedScrollingEnabled(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rootView.getContext());
        settingsList.setLayoutManager(linearLayoutManager);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            // Reloading on every resume means changes made while another screen was in front
            // appear when the user returns.
            loadSettings(getContext());
        }
    }

    public final void loadSettings(Context context) {
        // The cached flag is refreshed before the rows are built, so the next onClick sees the
        // same state the list shows.
        darkMode = ConfigUtils.isDarkModeEnabled(context);
        ArrayList<SettingsItem> settings = new ArrayList<>();
        // This needs a current user in DataManager, because the display name goes into the first
        // row's title.
        settings.add(new SettingsItem(
                getString(R.string.logged_user, DataManager.getInstance().currentUser.getDisplayName()),
                getString(R.string.click_to_logout),
                SettingsItem.SettingsAction.LOGOUT));
        settings.add(new SettingsItem(
                getString(R.string.update_events_interval),
                getString(R.string.update_events_interval_time, ConfigUtils.getUpdateInterval(context)),
                SettingsItem.SettingsAction.UPDATE_INTERVAL));
        settings.add(new SettingsItem(
                getString(R.string.dark_mode),
                darkMode ? getString(R.string.on) : getString(R.string.off),
                SettingsItem.SettingsAction.DARK_MODE));
        // Rows come in a fixed order: user, interval, dark mode, then the two developer rows when
        // developer mode is on, and finally About with an empty subtitle.
        if (ConfigUtils.isDeveloperMode(context)) {
            Log.d("SettingsFragment", "update: " + ConfigUtils.isUpdateEnabled(context));
            settings.add(new SettingsItem(
                    getString(R.string.enable_update_after_register),
                    ConfigUtils.isUpdateEnabled(context) ? getString(R.string.on) : getString(R.string.off),
                    SettingsItem.SettingsAction.UPDATE_EVENTS_AFTER_REGISTER));
            settings.add(new SettingsItem(
                    getString(R.string.developer_mode),
                    getString(R.string.click_to_disable_developer_mode),
                    SettingsItem.SettingsAction.DEVELOPER_MODE));
        }
        settings.add(new SettingsItem(
                getString(R.string.about),
                "",
                SettingsItem.SettingsAction.ABOUT));
        // Each call builds a new adapter, with this fragment as its click listener, in place of
        // the old one.
        SettingsAdapter adapter = new SettingsAdapter(settings, this);
        settingsList.setAdapter(adapter);
    }
}
