// Stand-in of Paper/Bukkit for the console server: a square world border.
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);
}
