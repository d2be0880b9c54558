// Stand-in of Paper/Bukkit for the console server: an inventory a player has open, above the inventory of the player.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
    String getTitle();
    void close();
}
