// Stand-in of Paper/Bukkit for the console server: a part of the ender dragon.
package org.bukkit.entity;

public interface EnderDragonPart extends ComplexEntityPart {}
