// Stand-in of Paper/Bukkit for the console server: a mutable 3D vector.
package org.bukkit.util;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() {}
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }
    public double distanceSquared(Vector v) { double dx = x - v.x, dy = y - v.y, dz = z - v.z; return dx * dx + dy * dy + dz * dz; }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof Vector v && Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6; }
    /**
     * Hashes coordinates rounded to millionths, unlike Bukkit, which hashes their exact bits, so
     * vectors equal within 1e-6 mostly share a hash here.
     */
    @Override public int hashCode() { return java.util.Objects.hash(Math.round(x * 1e6), Math.round(y * 1e6), Math.round(z * 1e6)); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
