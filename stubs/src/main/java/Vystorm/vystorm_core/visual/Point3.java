// Replacement of Vystorm Core for the console server: a point or vector in world space.
package Vystorm.vystorm_core.visual;

public record Point3(double x, double y, double z) {
    public double distanceSquared(Point3 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
