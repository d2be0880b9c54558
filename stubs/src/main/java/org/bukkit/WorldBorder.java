// Stand-in of Paper/Bukkit for the console server: a square world border.
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);
    Location getCenter();
    void setCenter(double x, double z);
    double getSize();
    void setSize(double size);
}
