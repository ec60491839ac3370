/*
 * Switches the UI mode to television and checks three things: MainActivity trades its bottom
 * buttons for a column of TV option buttons, list rows become focusable in touch mode, and
 * AboutActivity hides its action bar. setUp starts an empty stub server and signs up.
 * mainIntentFromSplash captures the intent the splash screen starts, and MainActivity is launched
 * with it. tearDown clears SnackbarHelper's static TV flags, which outlive a test and would
 * otherwise change later ones.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.fragment.PackagesFragment;
import com.db.rastreioshare.fragment.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tracking2.SnackbarHelper;
import stubserver.StubServer;

/** On a TV the lists take focus and a column of buttons replaces the menus. */
@RunWith(RobolectricTestRunner.class)
public class TvModeTest {

    @Before
    public void setUp() throws Exception {
        reset();
        startServer("{\"parcels\": {}}");
        signUp();
    }

    @After
    public void tearDown() {
        StubServer.stop();
        SnackbarHelper.isTvMode = false;
        SnackbarHelper.isTvDevice = false;
        SnackbarHelper.touchModeFocusEnabled = false;
        SnackbarHelper.hideActionBar = false;
    }

    private Intent mainIntentFromSplash() {
        SplashScreenActivity splash = launch(SplashScreenActivity.class);
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(splash)) != null);
        return next[0];
    }

    @Test
    public void tvGetsButtonColumnAndFocusableLists() {
        // A first pass before the mode switch confirms the flag stays off on a normal device.
        mainIntentFromSplash();
        assertFalse(SnackbarHelper.isTvMode);

        UiModeManager ui = (UiModeManager) context().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity main = launch(MainActivity.class, mainIntentFromSplash());
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_buttons).getVisibility());
        assertEquals(View.VISIBLE, main.tvOptionsView.getVisibility());

        RecyclerView buttons = main.findViewById(R.id.main_tv_options);
        assertEquals(5, buttons.getChildCount());
        // There are five buttons, and index 4 opens settings. While settings show, the rows are
        // focusable in touch mode and the button column is invisible, not gone.
        buttons.getChildAt(4).performClick(); // SETTINGS
        idle();
        SettingsFragment settings = (SettingsFragment) main.currentFragment;
        assertTrue(settings.settingsList.getChildAt(0).isFocusableInTouchMode());
        assertEquals(View.INVISIBLE, main.tvOptionsView.getVisibility());

        // Index 0 returns to the parcel list, and the column shows again.
        buttons.getChildAt(0).performClick(); // PACKAGES
        idle();
        assertTrue(main.currentFragment instanceof PackagesFragment);
        assertEquals(View.VISIBLE, main.tvOptionsView.getVisibility());

        AboutActivity about = launch(AboutActivity.class);
        assertFalse(about.getSupportActionBar().isShowing());
    }
}
