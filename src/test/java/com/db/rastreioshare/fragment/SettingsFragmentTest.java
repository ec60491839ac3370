/*
 * Drives the settings screen of MainActivity under Robolectric. Each test first calls
 * openSettings, which sets main and settings; row, click, subtitle and snackbarShows all read
 * those fields. Rows are found by the SettingsAction tag on each child of settingsList, and a
 * clicked row is checked through its dialog, ConfigUtils, the row subtitles and DataManager. State
 * held in singletons, such as the signed-in user and ConfigUtils.cachedSettings, is set up afresh
 * in setUp and cleared in tearDown so that tests do not leak into each other.
 */
package com.db.rastreioshare.fragment;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.db.rastreioshare.AboutActivity;
import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.R;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.data.DataManager;
import app.group.model.SettingsItem.SettingsAction;
import app.tracking2.ConfigUtils;
import stubserver.StubServer;

/** The settings screen in MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // room for every row
public class SettingsFragmentTest {

    /**
     * Both stay null until openSettings runs, so every test must call it before using the other
     * helpers.
     */
    private MainActivity main;
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        reset();
        // The server gets an empty parcels map, so no tracking data reaches the screen.
        startServer("{\"parcels\": {}}");
        signUp();
        initData();
    }

    @After
    public void tearDown() {
        StubServer.stop();
        // Without this, the next test could read interval or mode values cached from this one
        // instead of loading them again.
        ConfigUtils.cachedSettings = null;
    }

    /**
     * Opens the screen through the menu item, as a user would. The cast assumes the current
     * fragment is the SettingsFragment once idle() has run.
     */
    private void openSettings() {
        main = launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.main_action_settings);
        idle();
        settings = (SettingsFragment) main.currentFragment;
    }

    /**
     * Checks only the views that are children of settingsList at this moment and compares the tag
     * by identity, which works because enum constants are single objects. Returns null when no row
     * carries the action, and developerRows relies on that to show a row is hidden.
     */
    private View row(SettingsAction action) {
        idle();
        for (int i = 0; i < settings.settingsList.getChildCount(); i++) {
            View row = settings.settingsList.getChildAt(i);
            if (row.getTag(R.id.TAG_SETTINGS_ACTION) == action) {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns the most recent dialog, so a row that opens none yields an earlier dialog or null. A
     * missing row throws a NullPointerException here.
     */
    private AlertDialog click(SettingsAction action) {
        row(action).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches depth first, the view itself before its children, and the first match wins. A null
     * text matches any view of the type; otherwise the view is cast to TextView, so the type must
     * be TextView or a subclass. Example: find(decor, EditText.class, null) returns the dialog's
     * first EditText.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String subtitle(SettingsAction action) {
        // Throws a NullPointerException if the row is absent.
        return ((TextView) row(action).findViewById(R.id.settings_description)).getText().toString();
    }

    @Test
    public void signOutAfterConfirming() {
        openSettings();
        // Cancelling first: both the user and the activity must survive a declined sign-out.
        click(SettingsAction.LOGOUT).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(main.isFinishing());

        // A second click opens a new dialog; confirming it must clear both auth and DataManager
        // and then finish MainActivity.
        click(SettingsAction.LOGOUT).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(DataManager.getInstance().currentUser);
        assertNull(DataManager.getInstance().firestore);
        assertTrue(DataManager.getInstance().groups.isEmpty()); // nothing left for the next user
        assertTrue(DataManager.getInstance().groupsById.isEmpty());
        assertNull(DataManager.getInstance().currentGroup);
        assertTrue(main.isFinishing());
    }

    private void saveInterval(String typed) {
        // Each call opens a fresh dialog from the row and types into the first EditText it finds.
        Dialog dialog = click(SettingsAction.UPDATE_INTERVAL);
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class, null)).setText(typed);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private boolean snackbarShows(int text) {
        // Matches any TextView in the whole window with that text, so a snackbar that is still
        // attached from an earlier save also counts.
        return find(main.getWindow().getDecorView(), TextView.class, main.getString(text)) != null;
    }

    @Test
    public void updateIntervalRules() {
        openSettings();
        // 30 minutes is what the row shows before any interval has been saved.
        assertEquals("30 minutos", subtitle(SettingsAction.UPDATE_INTERVAL));

        saveInterval("45");
        assertEquals("45 minutos", subtitle(SettingsAction.UPDATE_INTERVAL));
        ConfigUtils.cachedSettings = null; // read back from the file
        assertEquals(45, ConfigUtils.getUpdateInterval(main));

        saveInterval("10"); // no premium: raised to 30
        assertEquals(30, ConfigUtils.getUpdateInterval(main));
        assertEquals("30 minutos", subtitle(SettingsAction.UPDATE_INTERVAL));
        assertTrue(snackbarShows(R.string.minimum_update_packages_interval));

        // Saves a valid value first so the failing save below has a known value, 50, that it must
        // keep.
        saveInterval("50");
        saveInterval(""); // not a number: error, value kept
        assertTrue(snackbarShows(R.string.error_saving_field));
        assertEquals(50, ConfigUtils.getUpdateInterval(main));
    }

    @Test
    public void darkModeQuestionCancelled() {
        openSettings();
        AlertDialog dialog = click(SettingsAction.DARK_MODE);
        assertEquals(main.getString(R.string.enable_dark_mode_sure),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling must close the dialog and leave dark mode off.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(ConfigUtils.isDarkModeEnabled(main));
        assertEquals(main.getString(R.string.off), subtitle(SettingsAction.DARK_MODE));
    }

    @Test
    public void developerRows() {
        openSettings();
        // Developer rows are absent until developer mode is on.
        assertNull(row(SettingsAction.DEVELOPER_MODE));
        ConfigUtils.toggleDeveloperMode(main);
        // Toggling through ConfigUtils does not rebuild the list, so loadSettings is called by
        // hand before the rows are read.
        settings.loadSettings(main);
        assertEquals(main.getString(R.string.on), subtitle(SettingsAction.UPDATE_EVENTS_AFTER_REGISTER));

        // This row toggles at once, with no dialog, and its subtitle updates without a call to
        // loadSettings.
        row(SettingsAction.UPDATE_EVENTS_AFTER_REGISTER).performClick();
        assertFalse(ConfigUtils.isUpdateEnabled(main));
        assertEquals(main.getString(R.string.off), subtitle(SettingsAction.UPDATE_EVENTS_AFTER_REGISTER));

        // Turning developer mode off hides both developer rows and sets update-after-register back
        // on, even though it was switched off above.
        row(SettingsAction.DEVELOPER_MODE).performClick();
        assertFalse(ConfigUtils.isDeveloperMode(main));
        assertNull(row(SettingsAction.DEVELOPER_MODE));
        assertNull(row(SettingsAction.UPDATE_EVENTS_AFTER_REGISTER));
        assertTrue(ConfigUtils.isUpdateEnabled(main));
    }

    @Test
    public void aboutRowOpensAbout() {
        openSettings();
        row(SettingsAction.ABOUT).performClick();
        // Only the class of the next started intent is checked.
        assertEquals(AboutActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
