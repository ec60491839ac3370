/*
 * Drives the about screen under Robolectric: each test launches AboutActivity on cleared state,
 * clicks the credits list and the app icon, and checks the intent started, the developer-mode flag
 * ConfigUtils reports and the message left on screen. tearDown clears ConfigUtils.cachedSettings
 * so a flag turned on here does not leak into later tests.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tracking2.ConfigUtils;

/** The about screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private AboutActivity about;

    @Before
    public void setUp() {
        reset();
        about = launch(AboutActivity.class);
        idle();
    }

    @After
    public void tearDown() {
        ConfigUtils.cachedSettings = null;
    }

    /**
     * Clicks the icon the given number of times and only then runs the main looper once, so
     * whatever the clicks posted has run before the caller asserts.
     */
    private void tapIcon(int times) {
        for (int i = 0; i < times; i++) {
            about.findViewById(R.id.app_icon).performClick();
        }
        idle();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; it stops at the first match and returns false for an empty tree.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void creditOpensLinkAndFiveTapsEnableDeveloperMode() {
        RecyclerView list = about.findViewById(R.id.licenses_list);
        // Index 1 is the second row that the RecyclerView has laid out as a child, not an adapter
        // position.
        list.getChildAt(1).performClick();
        Intent view = nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://code.example/get-to-post-util", view.getDataString());

        tapIcon(5);
        assertTrue(ConfigUtils.isDeveloperMode(about));
        assertTrue(shows(about.getWindow().getDecorView(), about.getString(R.string.developer_mode_enabled)));
    }

    @Test
    public void onlyEveryFifthTapCountsAndNeverTurnsItOff() {
        // Four taps leave the mode off and the fifth turns it on; five more keep it on and show
        // the "already enabled" message instead of turning it off.
        tapIcon(4);
        assertFalse(ConfigUtils.isDeveloperMode(about));
        tapIcon(1);
        assertTrue(ConfigUtils.isDeveloperMode(about));
        tapIcon(5);
        assertTrue(ConfigUtils.isDeveloperMode(about));
        assertTrue(shows(about.getWindow().getDecorView(),
                about.getString(R.string.developer_mode_already_enabled)));
    }
}
