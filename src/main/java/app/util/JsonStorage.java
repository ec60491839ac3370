/*
 * Reads and writes whole JSON objects as UTF-8 files under the app's files directory and pulls
 * typed values out of them. load and save always work on the full file text. The read helpers try
 * the short key first and fall back to the long key, and they treat a JSON null the same as an
 * absent key. Failures are logged and returned as null or false instead of being thrown.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The app's JSON file store (files under the context's files dir, paths like
 * "/settings_data.json") and the readers of its fields under a short and a long key.
 */
public class JsonStorage {

    /**
     * Null when the file is absent or can't be read as a JSON object.
     */
    public static JSONObject load(Context context, String path) {
        // The path is joined to the directory by plain string concatenation, which is why each
        // path carries its own leading slash.
        File file = new File(context.getFilesDir() + path);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length. One read call may return fewer bytes, so
            // the loop keeps reading until the buffer is full or the stream ends, and only the
            // bytes actually read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            return new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e("JsonStorage", "Reading " + path, e);
            return null;
        }
    }

    /**
     * Replaces the file with the object's text; false when it could not be written.
     */
    public static boolean save(Context context, JSONObject json, String path) {
        // FileOutputStream truncates an existing file, so a shorter object leaves none of the old
        // text behind.
        try (OutputStream out = new FileOutputStream(context.getFilesDir() + path)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e("JsonStorage", "Writing " + path, e);
            return false;
        }
    }

    /**
     * The value under shortKey, else under longKey (which may be null), as text; null when
     * neither is set. Numbers come back as their text (e.g. an event's "dt" milliseconds).
     */
    public static String readString(JSONObject json, String shortKey, String longKey) {
        Object value = read(json, shortKey, longKey);
        return value == null ? null : value.toString();
    }

    /**
     * Dates are stored as epoch milliseconds.
     */
    public static Date readDate(JSONObject json, String shortKey, String longKey) {
        Object value = read(json, shortKey, longKey);
        return value instanceof Number ? new Date(((Number) value).longValue()) : null;
    }

    public static boolean readBool(JSONObject json, String shortKey, String longKey) {
        Object value = read(json, shortKey, longKey);
        // Only a real boolean true counts; the string "true", a number or a missing key all give
        // false.
        return value instanceof Boolean && (Boolean) value;
    }

    private static Object read(JSONObject json, String shortKey, String longKey) {
        Object value = json.opt(shortKey);
        // A JSON null under the short key counts as unset, so the long key is tried; for example
        // {"s": null, "status": "ok"} read with "s" and "status" gives "ok".
        if ((value == null || value == JSONObject.NULL) && longKey != null) {
            value = json.opt(longKey);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
