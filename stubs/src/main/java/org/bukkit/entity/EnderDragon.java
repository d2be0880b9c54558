// Stand-in of Paper/Bukkit for the console server: the ender dragon.
package org.bukkit.entity;

public interface EnderDragon extends Mob {}
