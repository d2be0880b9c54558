// Replacement of Vystorm Core for the console server: an upright opening with its local frame.
package Vystorm.vystorm_core.visual;

import java.util.UUID;

/**
 * Local frame: origin at the bottom centre of the opening, y up, z out of the front face in the facing
 * direction (quarter turns from south: 0 +z, 1 -x, 2 -z, 3 +x) and x across the width (x cross y = z).
 * Passing through is a half turn: entry-local (x, y, z) becomes exit-local (-x, y, -z).
 */
public record ViewFrame(UUID world, Point3 origin, int quarterTurns, double halfWidth, double height) {
    private static final int[][] FACING = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};

    public ViewFrame {
        quarterTurns = Math.floorMod(quarterTurns, 4);
    }

    private double fx() { return FACING[quarterTurns][0]; }
    private double fz() { return FACING[quarterTurns][1]; }

    /** A local vector (no translation) in world space; the x axis is (fz, 0, -fx). */
    private Point3 rotate(Point3 l) {
        return new Point3(l.x() * fz() + l.z() * fx(), l.y(), -l.x() * fx() + l.z() * fz());
    }

    private Point3 unrotate(Point3 v) {
        return new Point3(v.x() * fz() - v.z() * fx(), v.y(), v.x() * fx() + v.z() * fz());
    }

    public Point3 global(Point3 local) {
        Point3 v = rotate(local);
        return new Point3(origin.x() + v.x(), origin.y() + v.y(), origin.z() + v.z());
    }

    public Point3 local(Point3 world) {
        return unrotate(new Point3(world.x() - origin.x(), world.y() - origin.y(), world.z() - origin.z()));
    }

    public Point3 through(ViewFrame destination, Point3 point) {
        return destination.global(halfTurn(local(point)));
    }

    public Point3 directionTo(ViewFrame exit, Point3 vector) {
        return exit.rotate(halfTurn(unrotate(vector)));
    }

    /** A body of this radius and height moving from the front (local z >= 0) through the opening, or onto its plane. */
    public boolean crosses(Point3 from, Point3 to, double radius, double bodyHeight) {
        Point3 a = local(from), b = local(to);
        if (a.z() < 0 || b.z() > 0) return false;
        double t = a.z() / (a.z() - b.z());
        double x = a.x() + t * (b.x() - a.x()), y = a.y() + t * (b.y() - a.y());
        double eps = 1e-6;
        return Math.abs(x) + radius <= halfWidth + eps && y >= -eps && y + bodyHeight <= height + eps;
    }

    private static Point3 halfTurn(Point3 p) { return new Point3(-p.x(), p.y(), -p.z()); }
}
