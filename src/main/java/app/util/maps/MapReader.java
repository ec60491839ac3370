/*
 * Typed readers over a Firestore document's field map, mirroring the JSON helpers: a missing or
 * null value under the short key falls through to the long key. A value of an unexpected type
 * gives null or false instead of a cast error.
 */
package app.util.maps;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

/**
 * Reads a Firestore document's fields under a short key, else a long key (which may be null).
 */
public class MapReader {

    public static String readString(Map<String, Object> map, String shortKey, String longKey) {
        Object value = read(map, shortKey, longKey);
        return value == null ? null : value.toString();
    }

    /**
     * A stored date comes back from Firestore as a Timestamp; a Date is taken as it is.
     */
    public static Date readDate(Map<String, Object> map, String shortKey, String longKey) {
        Object value = read(map, shortKey, longKey);
        if (value instanceof Timestamp) return ((Timestamp) value).toDate();
        return value instanceof Date ? (Date) value : null;
    }

    public static boolean readBool(Map<String, Object> map, String shortKey, String longKey) {
        Object value = read(map, shortKey, longKey);
        // Only a stored Boolean true gives true; any other type, or no value, gives false.
        return value instanceof Boolean && (Boolean) value;
    }

    private static Object read(Map<String, Object> map, String shortKey, String longKey) {
        Object value = map.get(shortKey);
        if (value == null && longKey != null) {
            value = map.get(longKey);
        }
        return value;
    }
}
