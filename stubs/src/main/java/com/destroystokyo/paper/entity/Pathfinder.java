// Stand-in of Paper/Bukkit for the console server: a mob walking to a goal (Paper).
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder {
    boolean moveTo(Location location, double speed);
}
