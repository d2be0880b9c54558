// Stand-in of Paper/Bukkit for the console server: animals (can breed).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Animals extends Mob {
    boolean isBreedItem(ItemStack stack);
}
