package app.api;

import i.e0;
import i.g0;
import i.v;
import i.z;

import j.h_2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Objects;

public class Tracker {

    /**
     * trackSync reads this once per call, so replacing it mid-call does not affect that call.
     */
    public static TrackingClient instance = new DefaultTrackingClient();

    public static TrackingResult trackSync(String objectCode) throws IOException {
        Objects.requireNonNull(objectCode, "Rastreio.trackSync: null object code");
        if (objectCode.isEmpty() || !TrackingResult.ObjectCodeValidator.isValid(objectCode))
            throw new IllegalArgumentException("Rastreio.trackSync: invalid object code");

        TrackingClient client = instance;
        Objects.requireNonNull(client);
        try (e0 response = ((z) client.httpClient.a(client.buildRequest(objectCode))).a()) {
            // A non-success status becomes an IOException, which the catch below wraps again.
            if (!response.e())
                throw new IOException("Rastreio.trackSync: erroneous HTTP response code " + response);
            g0 body = response.v;
            h_2 source = body.k();
            String text;
            try {
                // Decode the body with its declared charset, falling back to the default one
                v contentType = body.e();
                Charset charset = i.j0.c_2.i_4;
                if (contentType != null) {
                    try {
                        String charsetName = contentType.c;
                        // Unknown or malformed names make forName throw IllegalArgumentException
                        // subclasses, so the default charset stays.
                        if (charsetName != null) {
                            charset = Charset.forName(charsetName);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                text = source.m0(i.j0.c_2.b(source, charset));
            } finally {
                // Runs even if decoding fails.
                i.j0.c_2.e(source);
            }
            return client.parseResponse(objectCode, text);
        } catch (IOException e) {
            // Only IOExceptions are wrapped; runtime exceptions from parseResponse pass through
            // unchanged.
            throw new IOException("Rastreio.trackSync: unable to fullfill HTTP request", client instanceof ConfiguredTrackingClient ? new Exception("Suppressed exception: " + e.getCause()) : e);
        }
    }
}
