/*
 * Tests the ConfigUtils settings, which are read through a static cache backed by
 * settings_data.json in the app's files directory. Clearing cachedSettings forces the next getter
 * to read the file again. The defaults are an update interval of 30, developer mode off, dark mode
 * off and updates enabled.
 */
package app.tracking2;

import static com.db.rastreioshare.AppTestSupport.context;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The settings rules: defaults, persistence in settings_data.json and unreadable values. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {

    private final Context c = context();

    /**
     * Runs both before and after each test, so cached settings never leak from one test into the
     * next.
     */
    @Before
    @After
    public void clearCache() {
        ConfigUtils.cachedSettings = null;
    }

    private void writeFile(String text) throws Exception {
        // Overwrites the same file ConfigUtils persists to, letting a test plant raw content.
        Files.write(new File(c.getFilesDir(), "settings_data.json").toPath(),
                text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void settingsPersistInFile() throws Exception {
        assertEquals(30, ConfigUtils.getUpdateInterval(c));
        assertFalse(ConfigUtils.isDeveloperMode(c));
        assertTrue(ConfigUtils.setUpdateInterval(c, 60));
        ConfigUtils.toggleDeveloperMode(c);

        // Without the cache, the value can only come from the file, which proves the setter and
        // the toggle wrote it.
        ConfigUtils.cachedSettings = null;
        assertEquals(60, ConfigUtils.getUpdateInterval(c));
        assertTrue(ConfigUtils.isDeveloperMode(c));
        ConfigUtils.toggleDeveloperMode(c);
        ConfigUtils.cachedSettings = null;
        assertFalse(ConfigUtils.isDeveloperMode(c));

        writeFile("{\"darkMode\": true}");
        ConfigUtils.cachedSettings = null;
        assertTrue(ConfigUtils.isDarkModeEnabled(c));
    }

    @Test
    public void unreadableSettingsFallBack() throws Exception {
        // Malformed JSON makes every getter fall back to its default.
        writeFile("{not json");
        assertEquals(30, ConfigUtils.getUpdateInterval(c));
        assertFalse(ConfigUtils.isDarkModeEnabled(c));
        assertTrue(ConfigUtils.isUpdateEnabled(c));

        // Wrongly typed values fall back key by key, but a non-boolean enableUpdate reads as false
        // rather than its default true.
        writeFile("{\"updateInterval\": \"soon\", \"darkMode\": \"maybe\","
                + " \"developerMode\": true, \"enableUpdate\": \"maybe\"}");
        ConfigUtils.cachedSettings = null;
        assertEquals(30, ConfigUtils.getUpdateInterval(c));
        assertFalse(ConfigUtils.isDarkModeEnabled(c));
        assertFalse(ConfigUtils.isUpdateEnabled(c));
    }
}
