// Replacement of Vystorm Core for the console server: what a core-made chest does with clicks.
package Vystorm.vystorm_core._uiMethods.autoGui;

import org.bukkit.event.inventory.InventoryClickEvent;

public interface GuiCallbacks {
    /** Every click while the chest is open, also in the player's own inventory (raw slot >= size) or outside (negative). */
    void click(InventoryClickEvent event);
}
