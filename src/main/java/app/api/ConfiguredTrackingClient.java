/*
 * TrackingClient base that adds a public, settable base URL for subclasses.
 */
package app.api;

public abstract class ConfiguredTrackingClient extends TrackingClient {

    public String baseUrl;

}
