// Stand-in of Paper/Bukkit for the console server: the owner of an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
