// Stand-in of Paper/Bukkit for the console server: a dropped item.
package org.bukkit.entity;

public interface Item extends Entity {}
