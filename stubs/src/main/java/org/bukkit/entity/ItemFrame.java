// Stand-in of Paper/Bukkit for the console server: an item frame.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {
    ItemStack getItem();
}
