// Replacement of Vystorm Core for the console server: how config settings behave in the config editor.
package Vystorm.vystorm_core._uiMethods.settings;

public final class SettingPolicy {
    private SettingPolicy() {}

    /** When a changed setting takes effect. */
    public enum Activation { LIVE, RESTART }
}
