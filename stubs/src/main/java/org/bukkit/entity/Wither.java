// Stand-in of Paper/Bukkit for the console server: the wither.
package org.bukkit.entity;

public interface Wither extends Mob {}
