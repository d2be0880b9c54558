// Stand-in of Paper/Bukkit for the console server: entity kinds.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, PIG, COW, WOLF, ZOMBIE, ITEM, MINECART, TNT, EXPERIENCE_ORB, BLOCK_DISPLAY, ARROW, FALLING_BLOCK,
    WITHER, ENDER_DRAGON
}
