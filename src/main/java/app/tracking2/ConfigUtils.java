package app.tracking2;

import android.content.Context;
import android.util.Log;

import app.util.JsonStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils {
    /**
     * Loaded once and then shared. The setters change this same object before calling save, so
     * later reads see the new value even when save returns false.
     */
    public static JSONObject cachedSettings;

    public static boolean isDeveloperMode(Context context) {
        JSONObject settings = getSettings(context);
        try {
            return settings.has("developerMode") && settings.getBoolean("developerMode");
        } catch (JSONException ex) {
            Log.e("ConfigUtils", "Reading developer mode config", ex);
            return false;
        }
    }

    public static boolean isUpdateEnabled(Context context) {
        // Outside developer mode updates are always on. In developer mode a missing enableUpdate
        // key also means enabled, and only an explicit false disables.
        if (!isDeveloperMode(context)) {
            return true;
        } else {
            JSONObject settings = getSettings(context);
            try {
                return !settings.has("enableUpdate") || settings.getBoolean("enableUpdate");
            } catch (JSONException ex) {
                Log.e("ConfigUtils", "Reading developer mode config", ex);
                return false;
            }
        }
    }

    public static boolean isDarkModeEnabled(Context context) {
        JSONObject settings = getSettings(context);
        try {
            return settings.has("darkMode") && settings.getBoolean("darkMode");
        } catch (JSONException ex) {
            Log.e("ConfigUtils", "Reading dark mode config", ex);
            return false;
        }
    }

    /**
     * The purchase check. Nothing in this app can buy premium, so it always answers unpaid.
     */
    public static boolean isPremium(Context context) {
        return false;
    }

    public static JSONObject getSettings(Context context) {
        // When load gives null, an empty object is cached instead. Every getter then returns its
        // default, and load is not called again in this process.
        if (cachedSettings == null) {
            cachedSettings = JsonStorage.load(context, "/settings_data.json");
            if (cachedSettings == null) {
                cachedSettings = new JSONObject();
            }
        }
        return cachedSettings;
    }

    public static long getUpdateInterval(Context context) {
        JSONObject settings = getSettings(context);
        try {
            // Falls back to 30 when the key is absent or cannot be read as an int.
            return settings.has("updateInterval") ? settings.getInt("updateInterval") : 30;
        } catch (JSONException ex) {
            Log.e("ConfigUtils", "Getting update interval", ex);
        }
        return 30;
    }

    public static boolean setUpdateInterval(Context context, int minutes) {
        JSONObject settings = getSettings(context);
        try {
            settings.put("updateInterval", minutes);
        } catch (JSONException ex) {
            Log.e("ConfigUtils", "Setting update interval", ex);
            return false;
        }

        return JsonStorage.save(context, settings, "/settings_data.json");
    }

    public static void toggleDeveloperMode(Context context) {
        // The flag is read before the put, and both go through the cached object, so the value
        // written is always the inverse of the current one.
        boolean enabled = isDeveloperMode(context);
        try {
            JSONObject settings = getSettings(context);
            settings.put("developerMode", !enabled);
            JsonStorage.save(context, settings, "/settings_data.json");
        } catch (JSONException ex) {
            Log.e("ConfigUtils", "Setting developer mode", ex);
        }
    }
}
