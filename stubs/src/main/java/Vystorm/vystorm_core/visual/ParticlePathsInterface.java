// Replacement of Vystorm Core for the console server: point paths for particle shapes.
package Vystorm.vystorm_core.visual;

import java.util.ArrayList;
import java.util.List;

public class ParticlePathsInterface {
    /** perEdge points along each of the four edges of the opening, corner first, going round. */
    public List<Point3> outline(ViewFrame frame, int perEdge) {
        double w = frame.halfWidth(), h = frame.height();
        Point3[] corners = {new Point3(-w, 0, 0), new Point3(w, 0, 0), new Point3(w, h, 0), new Point3(-w, h, 0)};
        List<Point3> points = new ArrayList<>(4 * Math.max(0, perEdge));
        for (int edge = 0; edge < 4; edge++) {
            Point3 a = corners[edge], b = corners[(edge + 1) % 4];
            for (int i = 0; i < perEdge; i++) {
                double t = (double) i / perEdge;
                points.add(frame.global(new Point3(a.x() + t * (b.x() - a.x()), a.y() + t * (b.y() - a.y()), 0)));
            }
        }
        return points;
    }
}
