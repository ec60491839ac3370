/*
 * Subclasses TrackingResult and nests a subclass of its TrackingEvent type; neither adds members.
 */
package app.group.model;

import app.api.TrackingResult;

public class ModelHolder extends TrackingResult {
    public static class ModelHolderEntry extends TrackingEvent {
    }
}
