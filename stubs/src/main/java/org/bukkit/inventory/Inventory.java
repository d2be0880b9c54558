// Stand-in of Paper/Bukkit for the console server: a fixed number of item slots.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    void clear();
    InventoryHolder getHolder();
}
