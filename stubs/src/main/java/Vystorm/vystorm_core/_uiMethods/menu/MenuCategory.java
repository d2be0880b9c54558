// Replacement of Vystorm Core for the console server: the groups of the core's main menu.
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

public enum MenuCategory {
    WORLD;

    /** The group name entries are filed under. */
    public String group() { return name().toLowerCase(Locale.ROOT); }
}
