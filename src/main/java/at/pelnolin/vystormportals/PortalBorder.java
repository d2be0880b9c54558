/*
 * Computes the ring of block positions just outside a portal opening, in the portal's own plane.
 * Both entry points feed rim, which takes the bounding box of the given cells and keeps every
 * in-plane 8-neighbour lying outside that box.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.HashSet;
import java.util.Set;

final class PortalBorder {
    private PortalBorder() {
    }

    /** The one-block band around an upright portal. */
    static Set<BlockPosition> upright(ViewFrame frame, Set<BlockPosition> opening) {
        Set<BlockPosition> cells = new HashSet<>(opening);
        if (cells.isEmpty()) { // No opening to frame — fall back to the face rectangle
            // Fills cell centres across the face at depth 0, mapped to world blocks; halfWidth 1.5
            // gives x = -1, 0, 1, three columns.
            for (double x = -frame.halfWidth() + 0.5; x < frame.halfWidth(); x++)
                for (double y = 0.5; y < frame.height(); y++)
                    cells.add(BlockPosition.containing(frame.global(new Point3(x, y, 0))));
        }
        // Even quarter turns keep the face in the x/y plane; odd turns put it in z/y.
        return rim(cells, frame.quarterTurns() % 2 == 0 ? 0 : 1);
    }

    /** The band around a horizontal opening: in-plane 8-connected neighbours outside its bounds. */
    static Set<BlockPosition> horizontal(Set<BlockPosition> opening) {
        return rim(opening, 2);
    }

    private static Set<BlockPosition> rim(Set<BlockPosition> cells, int plane) {
        Set<BlockPosition> result = new HashSet<>();
        // An empty set yields an empty result, since the loop never runs, so the zero defaults
        // never matter.
        int minX = cells.stream().mapToInt(BlockPosition::x).min().orElse(0);
        int maxX = cells.stream().mapToInt(BlockPosition::x).max().orElse(0);
        int minY = cells.stream().mapToInt(BlockPosition::y).min().orElse(0);
        int maxY = cells.stream().mapToInt(BlockPosition::y).max().orElse(0);
        int minZ = cells.stream().mapToInt(BlockPosition::z).min().orElse(0);
        int maxZ = cells.stream().mapToInt(BlockPosition::z).max().orElse(0);
        for (BlockPosition p : cells)
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPosition neighbour = switch (plane) {
                    case 0 -> new BlockPosition(p.x() + dx, p.y() + dy, p.z());
                    case 1 -> new BlockPosition(p.x(), p.y() + dy, p.z() + dx);
                    // Plane 2 varies x and z, keeping y fixed.
                    default -> new BlockPosition(p.x() + dx, p.y(), p.z() + dy);
                    };
                    // Interior means inside the bounding box, not in the set, so gaps inside the
                    // box never become rim; cells (0,0,0) and (0,1,0) in plane 0 give a box x
                    // 0..0, y 0..1 and ten rim cells.
                    boolean interior = neighbour.x() >= minX && neighbour.x() <= maxX
                            && neighbour.y() >= minY && neighbour.y() <= maxY
                            && neighbour.z() >= minZ && neighbour.z() <= maxZ;
                    if (!interior) result.add(neighbour);
                }
        return Set.copyOf(result);
    }
}
