/*
 * Turns a tracking code into an HTTP GET request and turns the JSON reply into a TrackingResult.
 * buildRequest appends the URL-encoded code to the base URL that the parent class supplies.
 * parseResponse reads the two flags, the two summary dates and then each event in order. Missing
 * fields fall back to false, empty text or null dates instead of failing. A body that is not a
 * JSON object, or an events entry that is not an object, becomes an IllegalStateException that
 * names the code.
 */
package app.api;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's client of the tracking API: a GET on baseUrl + "codigo=" + the object code, answered
 * with {"found", "delivered", "firstEventDate", "lastEventDate", "events": [{"date", "location",
 * "description", "code"}]}, dates as epoch milliseconds. A code the API doesn't know comes back
 * with found false.
 */
public class HttpTrackingClient extends ConfiguredTrackingClient {

    @Override
    public Request buildRequest(String objectCode) {
        try {
            // Encoding keeps spaces, slashes or ampersands in a typed code from breaking the query
            // string; for example "AB 12" becomes "AB+12".
            return new Request.Builder()
                    .url(baseUrl + "codigo=" + URLEncoder.encode(objectCode, "utf-8"))
                    .get()
                    .build();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only wraps the checked exception
            // declared by encode.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public TrackingResult parseResponse(String objectCode, String response) {
        try {
            JSONObject json = new JSONObject(response);
            TrackingResult result = new TrackingResult();
            result.found = json.optBoolean("found");
            result.delivered = json.optBoolean("delivered");
            result.firstEventDate = readDate(json, "firstEventDate");
            result.lastEventDate = readDate(json, "lastEventDate");
            result.events = new ArrayList<>();
            // The events list is never null: when there is no "events" array, the loop never runs
            // and the result keeps an empty list.
            JSONArray events = json.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                // getJSONObject throws when an entry is not an object, and the catch below turns
                // that into an IllegalStateException.
                JSONObject event = events.getJSONObject(i);
                TrackingResult.TrackingEvent e = new TrackingResult.TrackingEvent();
                e.date = readDate(event, "date");
                e.location = event.optString("location");
                e.description = event.optString("description");
                e.code = event.optString("code");
                result.events.add(e);
            }
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable tracking response for " + objectCode, e);
        }
    }

    /**
     * A missing key and an explicit JSON null both give null, so callers can tell "no date" apart
     * from epoch zero; a value such as 1500 becomes a Date 1500 milliseconds after the epoch.
     */
    private static Date readDate(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? new Date(json.optLong(key)) : null;
    }
}
