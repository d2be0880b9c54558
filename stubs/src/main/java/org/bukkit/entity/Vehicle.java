// Stand-in of Paper/Bukkit for the console server: a rideable vehicle (boats, minecarts).
package org.bukkit.entity;

public interface Vehicle extends Entity {}
