// Stand-in of Paper/Bukkit for the console server: an axis-aligned box.
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public static BoundingBox of(Vector center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z, center.getX() + x, center.getY() + y, center.getZ() + z);
    }
    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
    public boolean contains(Vector v) { return contains(v.getX(), v.getY(), v.getZ()); }
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }
    @Override public BoundingBox clone() {
        try { return (BoundingBox) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    /**
     * The text differs from Bukkit, whose BoundingBox prints labelled fields such as "minX=",
     * while this stub gives the three minimum numbers, a slash, then the three maximum numbers.
     */
    @Override public String toString() { return "BoundingBox[" + minX + "," + minY + "," + minZ + " / " + maxX + "," + maxY + "," + maxZ + "]"; }
}
