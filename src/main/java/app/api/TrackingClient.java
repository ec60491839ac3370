/*
 * Tracking backend contract: subclasses map an object code to an HTTP request, and the response
 * text to a TrackingResult.
 */
package app.api;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class TrackingClient {

    public static final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");

    /**
     * Each instance has its own OkHttp client, which Tracker uses to execute requests.
     */
    public final OkHttpClient httpClient = new OkHttpClient();

    public abstract Request buildRequest(String objectCode);
    public abstract TrackingResult parseResponse(String objectCode, String response);

}
