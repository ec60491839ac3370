/*
 * Runs one blocking tracking lookup: it validates the code, lets the static client build the
 * request, executes it on that client's OkHttp client, and has the same client parse the body
 * text.
 */
package app.api;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Objects;

public class Tracker {

    /**
     * This global client can be replaced; trackSync reads it once per call.
     */
    public static TrackingClient instance = new HttpTrackingClient();

    public static TrackingResult trackSync(String objectCode) throws IOException {
        Objects.requireNonNull(objectCode, "Rastreio.trackSync: null object code");
        if (objectCode.isEmpty() || !TrackingResult.ObjectCodeValidator.isValid(objectCode))
            throw new IllegalArgumentException("Rastreio.trackSync: invalid object code");

        TrackingClient client = instance;
        Objects.requireNonNull(client);
        // try-with-resources closes the response on every exit path.
        try (Response response = client.httpClient.newCall(client.buildRequest(objectCode)).execute()) {
            if (!response.isSuccessful())
                throw new IOException("Rastreio.trackSync: erroneous HTTP response code " + response);
            ResponseBody body = response.body();
            // Decode the body with its declared charset, falling back to the default one; the
            // source is closed even if decoding fails.
            String text = body.string();
            return client.parseResponse(objectCode, text);
        } catch (IOException e) {
            // This catch also wraps the non-2xx IOException thrown above; for configured clients
            // only the text of the original cause is kept.
            throw new IOException("Rastreio.trackSync: unable to fullfill HTTP request", client instanceof ConfiguredTrackingClient ? new Exception("Suppressed exception: " + e.getCause()) : e);
        }
    }
}
