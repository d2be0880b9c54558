// Stand-in of Paper/Bukkit for the console server: primed TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {}
