package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.HorizontalFrame;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The shell of blocks an eye can see through a window. A block counts when the box of its eight
 * corners, projected onto the window plane along their lines to the eye, overlaps the opening.
 */
final class ViewShell {
    static final int CELL_CAP = 4096;

    private ViewShell() {
    }

    /**
     * The blocks behind an upright window that the eye can see through it, each with its depth
     * layer. A block reached by several layers is kept once, at the first layer that reaches it.
     */
    static Map<BlockPosition, Integer> upright(ViewFrame frame, Point3 eye, int radius, int maxDepth) {
        Map<BlockPosition, Integer> seen = new LinkedHashMap<>();
        Point3 e = frame.local(eye);
        if (e.z() <= 1e-06) {
            return seen; // eye is not in front of the window plane
        }
        // This scans one ring beyond the radius, so edge blocks whose projection still reaches the
        // opening are tested. Radius 3 scans x from -4 to 4.
        int r = radius + 1;
        for (int z = 0; z <= maxDepth; z++) {
            for (int y = -r; y <= r; y++) {
                for (int x = -r; x <= r; x++) {
                    // This samples the centre of each cell behind the plane. Layer z spans local
                    // depth z to z + 1.
                    BlockPosition p = BlockPosition.containing(frame.global(new Point3(x, y + 0.5, -z - 0.5)));
                    // When the frame is turned, several local samples can fall in one block.
                    // Skipping blocks already seen keeps the shallowest layer, since z only grows.
                    if (!seen.containsKey(p) && seenUpright(frame, e, p)) {
                        seen.put(p, z);
                    }
                }
            }
        }
        return seen;
    }

    /**
     * True if the block lies behind the window plane and the box of its corners, projected onto the
     * plane toward the eye, overlaps the window opening.
     */
    static boolean seenUpright(ViewFrame frame, Point3 eyeLocal, BlockPosition p) {
        Point3 a = frame.local(new Point3(p.x(), p.y(), p.z()));
        Point3 b = frame.local(new Point3(p.x() + 1, p.y() + 1, p.z() + 1));
        // The local axes may point against the block axes, so each range is put in order with min
        // and max.
        double x0 = Math.min(a.x(), b.x());
        double x1 = Math.max(a.x(), b.x());
        double y0 = Math.min(a.y(), b.y());
        double y1 = Math.max(a.y(), b.y());
        double z0 = Math.min(a.z(), b.z());
        double z1 = Math.max(a.z(), b.z());
        // A block reaching in front of the plane is not behind the window.
        if (z1 > 1e-09) {
            return false;
        }
        double ex = eyeLocal.x();
        double ey = eyeLocal.y();
        double ez = eyeLocal.z();
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            double qx = (i & 1) == 0 ? x0 : x1;
            double qy = (i & 2) == 0 ? y0 : y1;
            double qz = (i & 4) == 0 ? z0 : z1;
            // Where the line from the eye to this corner crosses the plane z = 0.
            double t = ez / (ez - qz);
            double px = ex + t * (qx - ex);
            double py = ey + t * (qy - ey);
            minX = Math.min(minX, px);
            maxX = Math.max(maxX, px);
            minY = Math.min(minY, py);
            maxY = Math.max(maxY, py);
        }
        // Strict overlap with the opening; touching an edge does not count.
        return maxX > -frame.halfWidth() && minX < frame.halfWidth()
                && maxY > 0.0 && minY < frame.height();
    }

    /**
     * The blocks below a horizontal window whose projection toward the eye overlaps a mask cell,
     * each with how many layers below the plane it is.
     */
    static Map<BlockPosition, Integer> horizontal(HorizontalFrame frame, Point3 eye,
            final Set<BlockPosition> mask, int radius, int maxDepth) {
        Map<BlockPosition, Integer> seen = new LinkedHashMap<>();
        double above = eye.y() - frame.origin().y();
        if (above <= 1e-06 || mask.isEmpty()) {
            return seen;
        }
        int minMX = Integer.MAX_VALUE;
        int maxMX = Integer.MIN_VALUE;
        int minMZ = Integer.MAX_VALUE;
        int maxMZ = Integer.MIN_VALUE;
        for (BlockPosition m : mask) {
            minMX = Math.min(minMX, m.x());
            maxMX = Math.max(maxMX, m.x());
            minMZ = Math.min(minMZ, m.z());
            maxMZ = Math.max(maxMZ, m.z());
        }
        // Math.floor is used rather than a cast so that negative coordinates round down: -0.5
        // gives block -1.
        int cx = (int) Math.floor(frame.origin().x());
        int cz = (int) Math.floor(frame.origin().z());
        int planeY = (int) Math.floor(frame.origin().y());
        int r = radius + 1;
        // The scan starts one block below the plane; the block at planeY - 1 has its top at
        // planeY.
        for (int down = 1; down <= maxDepth; down++) {
            for (int z = -r; z <= r; z++) {
                nextCell:
                for (int x = -r; x <= r; x++) {
                    BlockPosition p = new BlockPosition(cx + x, planeY - down, cz + z);
                    double[] box = projectedDown(frame, eye, p);
                    if (box == null) {
                        continue;
                    }
                    // Quick reject against the mask's bounds; strict, so touching does not count.
                    if (box[1] <= minMX || box[0] >= maxMX + 1
                            || box[3] <= minMZ || box[2] >= maxMZ + 1) {
                        continue;
                    }
                    for (BlockPosition m : mask) {
                        if (box[1] > m.x() && box[0] < m.x() + 1
                                && box[3] > m.z() && box[2] < m.z() + 1) {
                            seen.put(p, down);
                            continue nextCell;
                        }
                    }
                }
            }
        }
        return seen;
    }

    /**
     * The bounds of a block's eight corners where their lines to the eye cross the plane, as
     * {@code {minX, maxX, minZ, maxZ}}. {@code null} if the block's top lies above the plane.
     */
    static double[] projectedDown(HorizontalFrame frame, Point3 eye, BlockPosition p) {
        double plane = frame.origin().y();
        double above = eye.y() - plane;
        // The block's top face must not rise above the plane, with a small tolerance.
        if (p.y() + 1 - plane > 1e-09) {
            return null;
        }
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            double qx = p.x() + (i & 1);
            double qy = p.y() + ((i >> 1) & 1);
            double qz = p.z() + ((i >> 2) & 1);
            // This is the same crossing as in seenUpright, and the caller must keep above > 0.
            // Corners sit at or below the plane, so t is in (0, 1]. An eye 2 above the plane and a
            // corner 1 below give t = 2/3.
            double t = above / (above - (qy - plane));
            double px = eye.x() + t * (qx - eye.x());
            double pz = eye.z() + t * (qz - eye.z());
            minX = Math.min(minX, px);
            maxX = Math.max(maxX, px);
            minZ = Math.min(minZ, pz);
            maxZ = Math.max(maxZ, pz);
        }
        return new double[] {minX, maxX, minZ, maxZ};
    }

    /**
     * The largest depth of at least one whose cumulative cell count is at most {@code room};
     * one if no such depth fits.
     */
    static int depthFor(Map<BlockPosition, Integer> seen, int maxDepth, int room) {
        int[] perLayer = new int[maxDepth + 1];
        for (int layer : seen.values()) {
            if (layer >= 0 && layer <= maxDepth) {
                perLayer[layer]++;
            }
        }
        int best = 1;
        int total = 0;
        for (int d = 0; d <= maxDepth; d++) {
            total += perLayer[d];
            // Layer 0 counts go into the running total, but depth 0 is never returned. Totals only
            // grow, so once a depth does not fit, no deeper one does. With per-layer counts 5, 10,
            // 20 and room 20 the result is 1.
            if (d >= 1 && total <= room) {
                best = d;
            }
        }
        return best;
    }

    /** Shell cells at or inside {@code depth} that are neither already shown nor excluded. */
    static Set<BlockPosition> cells(Map<BlockPosition, Integer> seen, int depth, Set<BlockPosition> shown,
            Predicate<BlockPosition> excluded) {
        Set<BlockPosition> shell = new LinkedHashSet<>();
        for (Map.Entry<BlockPosition, Integer> e : seen.entrySet()) {
            if (e.getValue() <= depth && !shown.contains(e.getKey()) && !excluded.test(e.getKey())) {
                shell.add(e.getKey());
            }
        }
        return shell;
    }

}
