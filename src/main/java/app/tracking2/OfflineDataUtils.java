/*
 * Stores tracked packages and categories as JSON through JsonStorage, with one file for each kind
 * of data. savePackages writes short keys. loadPackages reads each field by its short key and also
 * passes a long name, e.g. "d" and "description". findPackage reloads and parses the whole
 * packages file on each call, then scans it. The history field under "ur" is written and read only
 * while ConfigUtils reports developer mode. After the first call, that check comes from the
 * settings cached in ConfigUtils.
 */
package app.tracking2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.group.model.Category;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import app.util.JsonStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineDataUtils {
    /**
     * The first match in stored order wins. A null or empty categoryId matches any package.
     * Otherwise categoryId is compared with the package's groupId, not its categoryId.
     * trackingCode must not be null, since equals is called on it.
     */
    public static PackageModel findPackage(Context context, String trackingCode, String categoryId) {
        List<PackageModel> packages = OfflineDataUtils.loadPackages(context);

        boolean isCategoryEmpty = TextUtils.isEmpty(categoryId);

        for (PackageModel p : packages) {
            if (trackingCode.equals(p.trackingCode)
                    && (isCategoryEmpty || categoryId.equals(p.groupId))) {
                return p;
            }
        }

        // This is also returned when nothing is stored, because loadPackages then gives an empty
        // list.
        return null;
    }

    /**
     * Each readString, readDate and readBool call gets the short key that savePackages writes plus
     * a long name, e.g. "t" and "trackingCode". Returns an empty list when load gives null. A
     * JSONException stops parsing and returns the packages read up to that point.
     */
    public static List<PackageModel> loadPackages(Context context) {
        JSONObject obj = JsonStorage.load(context, "/packages_data.json");

        List<PackageModel> list = new ArrayList<>();
        if (obj == null) {
            return list;
        }

        try {
            // A stored object without a "packages" array throws here, which the catch turns into
            // an empty list.
            JSONArray array = obj.getJSONArray("packages");
            for (int i = 0; i < array.length(); i++) {
                JSONObject pkgObj = (JSONObject) array.get(i);

                String groupId = JsonStorage.readString(pkgObj, "gi", "groupId");
                Date updatedAt = JsonStorage.readDate(pkgObj, "ua", "updatedAt");
                PackageModel pkg = new PackageModel(JsonStorage.readString(pkgObj, "t", "trackingCode"),
                        JsonStorage.readString(pkgObj, "n", "name"), updatedAt, groupId);
                pkg.description = JsonStorage.readString(pkgObj, "d", "description");
                pkg.categoryId = JsonStorage.readString(pkgObj, "ci", "categoryId");
                pkg.isDelivered = JsonStorage.readBool(pkgObj, "id", "isDelivered");
                pkg.postedAt = JsonStorage.readDate(pkgObj, "pa", "postedAt");
                pkg.createdAt = JsonStorage.readDate(pkgObj, "ca", "createdAt");
                pkg.status = PackageModel.PackageStatus.fromCode(JsonStorage.readString(pkgObj, "dc", "deliveryCompany"));
                pkg.correiosCode = JsonStorage.readString(pkgObj, "ct", "correiosTrackingCode");
                pkg.chineseCode = JsonStorage.readString(pkgObj, "cht", "legacyChineseTrackingCode");
                pkg.trackedInCorreios = JsonStorage.readBool(pkgObj, "tc", "trackedInCorreios");
                pkg.isArchived = JsonStorage.readBool(pkgObj, "ia", "isArchived");

                // When developer mode is off, history stays unset even if the file holds an "ur"
                // value.
                if (ConfigUtils.isDeveloperMode(context)) {
                    pkg.history = JsonStorage.readString(pkgObj, "ur", null);
                }

                JSONArray events = null;
                // Short "e" takes priority over long "events". With neither key present, the
                // package keeps an empty event list.
                if (pkgObj.has("e")) {
                    events = pkgObj.getJSONArray("e");
                } else if (pkgObj.has("events")) {
                    events = pkgObj.getJSONArray("events");
                }

                if (events != null) {
                    for (int eventIdx = 0; eventIdx < events.length(); eventIdx++) {
                        JSONObject o = events.getJSONObject(eventIdx);

                        // The map always uses the short keys, whichever form was stored, so
                        // PackageEvent gets one shape for old and new files.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("l", JsonStorage.readString(o, "l", "location"));
                        map.put("d", JsonStorage.readString(o, "d", "details"));
                        // eventType stays 0 when neither "et" nor "eventType" is present.
                        long eventType = 0;
                        if (o.has("et")) {
                            eventType = o.getLong("et");
                        } else if (o.has("eventType")) {
                            eventType = o.getLong("eventType");
                        }
                        map.put("et", eventType);
                        map.put("cd", JsonStorage.readString(o, "cd", "completeDescription"));

                        PackageEvent event = new PackageEvent(JsonStorage.readString(o, "dt", "dateTime"), map);
                        pkg.events.add(event);
                    }
                }

                // The package is added only after all its events parse. If an exception occurs
                // partway through, that package is dropped and the ones before it are kept.
                list.add(pkg);
            }
        } catch (JSONException ex) {
            Log.e("OfflineDataUtils", "Error reading packages from cache", ex);
        }
        return list;
    }

    /**
     * Null entries are skipped. A JSONException on one category only drops that category, and the
     * others are still saved.
     */
    public static void saveCategories(Context context, List<Category> list) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            try {
                Category category = list.get(i);
                if (category != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("i", category.id);
                    obj.put("n", category.name);
                    obj.put("p", category.parentId);
                    array.put(obj);
                }
            } catch (JSONException ex) {
                Log.e("OfflineDataUtils", "Error adding category json object", ex);
            }
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("categories", array);
        } catch (JSONException ex) {
            Log.e("OfflineDataUtils", "Error adding categories array in json object", ex);
            // Returning here means save is not called at all.
            return;
        }

        JsonStorage.save(context, obj, "/categories_data.json");
    }

    /**
     * Each package has its own try block, so a package that fails to serialize is left out and the
     * rest are still written. Null entries are skipped.
     */
    public static void savePackages(Context context, List<PackageModel> list) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            try {
                PackageModel pkg = list.get(i);
                if (pkg != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("n", pkg.name);
                    obj.put("t", pkg.trackingCode);
                    obj.put("d", pkg.description);
                    obj.put("ci", pkg.categoryId);
                    // isDelivered, trackedInCorreios and isArchived are written only when true, so
                    // a false value leaves its key out entirely.
                    if (pkg.isDelivered) {
                        obj.put("id", pkg.isDelivered);
                    }
                    obj.put("gi", pkg.groupId);
                    // Dates are stored as epoch milliseconds, and a null date leaves its key out.
                    if (pkg.postedAt != null) {
                        obj.put("pa", pkg.postedAt.getTime());
                    }
                    if (pkg.createdAt != null) {
                        obj.put("ca", pkg.createdAt.getTime());
                    }
                    if (pkg.updatedAt != null) {
                        obj.put("ua", pkg.updatedAt.getTime());
                    }
                    // String concatenation stores the status's toString(), or "null" when status
                    // is null. loadPackages reads it back through PackageStatus.fromCode.
                    obj.put("dc", "" + pkg.status);
                    obj.put("ct", pkg.correiosCode);
                    obj.put("cht", pkg.chineseCode);
                    if (pkg.trackedInCorreios) {
                        obj.put("tc", pkg.trackedInCorreios);
                    }
                    if (pkg.isArchived) {
                        obj.put("ia", pkg.isArchived);
                    }
                    // Saving while developer mode is off writes no "ur" key, so a history loaded
                    // earlier is not kept in the new file.
                    if (ConfigUtils.isDeveloperMode(context)) {
                        obj.put("ur", pkg.history);
                    }
                    // A package with no events gets no "e" key.
                    if (!pkg.events.isEmpty()) {
                        JSONArray eventsArray = new JSONArray();
                        for (int eventIdx = 0; eventIdx < pkg.events.size(); eventIdx++) {
                            PackageEvent event = pkg.events.get(eventIdx);
                            JSONObject eventObj = new JSONObject();
                            // event.timestamp must not be null, or getTime() throws
                            // NullPointerException, which the JSONException catch does not handle.
                            eventObj.put("dt", event.timestamp.getTime());

                            // The event's keys are written next to "dt" and would replace it if
                            // one were named "dt".
                            Map<String, Object> eventMap = event.toMap();
                            for (Map.Entry<String, Object> entry : eventMap.entrySet()) {
                                eventObj.put(entry.getKey(), entry.getValue());
                            }

                            eventsArray.put(eventObj);
                        }
                        obj.put("e", eventsArray);
                    }
                    array.put(obj);
                }
            } catch (JSONException ex) {
                Log.e("OfflineDataUtils", "Error adding package json object", ex);
            }
        }

        JSONObject obj = new JSONObject();
        try {
            // The count covers only the packages that serialized, which can be fewer than
            // list.size().
            Log.d("OfflineDataUtils", "Saving " + array.length() + " packages");
            obj.put("packages", array);
        } catch (JSONException ex) {
            Log.e("OfflineDataUtils", "Error adding packages array in json object", ex);
            return;
        }

        // The boolean result of save is not checked here.
        JsonStorage.save(context, obj, "/packages_data.json");
    }
}
