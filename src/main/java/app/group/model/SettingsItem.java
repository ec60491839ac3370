/*
 * Immutable settings row pairing a label and subtitle with the SettingsAction it stands for, one
 * of six enum values.
 */
package app.group.model;

public class SettingsItem {
    public final SettingsAction action;
    public final String label;
    public final String subtitle;

    public SettingsItem(String label, String subtitle, SettingsAction action) {
        this.label = label;
        this.subtitle = subtitle;
        this.action = action;
    }

    public enum SettingsAction {
        ABOUT, LOGOUT, UPDATE_INTERVAL, DARK_MODE, DEVELOPER_MODE, UPDATE_EVENTS_AFTER_REGISTER;
    }
}
