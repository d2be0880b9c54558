// Replacement of Vystorm Core for the console server: a flat (floor or ceiling) aperture, never rotated.
package Vystorm.vystorm_core.visual;

import java.util.UUID;

public record HorizontalFrame(UUID world, Point3 origin, double halfWidth, double halfDepth) {
    /** The point moved by the offset between the two apertures. */
    public Point3 through(HorizontalFrame destination, Point3 point) {
        return new Point3(point.x() - origin.x() + destination.origin.x(), point.y() - origin.y() + destination.origin.y(),
                point.z() - origin.z() + destination.origin.z());
    }
}
