package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Floor and ceiling portals: holes in a horizontal layer of blocks.
 *
 * <p>Everything here is pure geometry: the rectangle that is the hole, the ring of blocks around
 * it, whether a movement crosses it and where a creature should be set down next to it. Block
 * queries go through a {@link Probe}, so none of this needs a world.
 */
final class FlatPortals {

    private FlatPortals() {}

    /** Height above the hole's layer of the plane that feet cross when dropping through. */
    static final double PLANE = 0.75;

    /** Height above the hole's layer of the plane that a head crosses when rising through. */
    static final double HEAD_PLANE = 0.25;

    /** Smallest side length of a detected hole. */
    static final int MIN = 2;

    /** Largest side length of a detected hole. */
    static final int MAX = 8;

    /** Block queries used by the geometry. */
    interface Probe {

        /** Whether the block at a coordinate is free space. */
        boolean open(int x, int y, int z);

        /** Whether the block at a coordinate is solid. */
        boolean solid(int x, int y, int z);
    }

    /**
     * A hole in a floor or ceiling: a {@code width} × {@code depth} rectangle of free space in
     * layer {@code y}, starting at {@code minX}, {@code minZ}. Its sides run along block edges, so
     * a cell at minX spans x from minX to minX + 1.
     */
    record Hole(int minX, int y, int minZ, int width, int depth) {

        Hole {
            // The record accepts sides from 1 to 16, wider than the MIN..MAX range that detect
            // produces, so a hole rebuilt from a frame by of need not meet the detection limits.
            if (width < 1 || depth < 1 || width > 16 || depth > 16) {
                throw new IllegalArgumentException("Hole size out of bounds");
            }
        }

        /** The view frame for a portal in this hole, centred on the hole in its layer. */
        ViewFrame frame(UUID world) {
            // The frame stores half the width and the full depth. For minX 10, minZ 4, width 3 and
            // depth 2, the origin is (11.5, y, 5.0), halfWidth is 1.5 and height is 2; of reverses
            // exactly this.
            return new ViewFrame(
                world,
                new Point3(minX + width / 2.0d, y, minZ + depth / 2.0d),
                0,
                width / 2.0d,
                depth);
        }

        /** The hole described by a frame made with {@link #frame(UUID)}. */
        static Hole of(ViewFrame frame) {
            Point3 o = frame.origin();
            // Rounding recovers whole sizes from the stored doubles. halfWidth 1.5 gives width 3,
            // and origin x 11.5 − 1.5 gives minX 10.
            int width = (int) Math.round(frame.halfWidth() * 2.0d);
            int depth = (int) Math.round(frame.height());
            return new Hole(
                (int) Math.round(o.x() - width / 2.0d),
                (int) Math.floor(o.y()),
                (int) Math.round(o.z() - depth / 2.0d),
                width,
                depth);
        }

        /** The free cells of the hole itself. */
        Set<BlockPosition> cells() {
            Set<BlockPosition> cells = new LinkedHashSet<>();
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    cells.add(new BlockPosition(minX + x, y, minZ + z));
                }
            }
            // The returned set is unmodifiable and its iteration order is unspecified.
            return Set.copyOf(cells);
        }

        /** The ring of blocks directly around the hole in the same layer. */
        List<BlockPosition> sides() {
            // Corners are left out, so the ring holds 2 × (width + depth) blocks, for example 10
            // for a 3 × 2 hole.
            List<BlockPosition> out = new ArrayList<>();
            for (int x = 0; x < width; x++) {
                out.add(new BlockPosition(minX + x, y, minZ - 1));
                out.add(new BlockPosition(minX + x, y, minZ + depth));
            }
            for (int z = 0; z < depth; z++) {
                out.add(new BlockPosition(minX - 1, y, minZ + z));
                out.add(new BlockPosition(minX + width, y, minZ + z));
            }
            return out;
        }

        /** Whether a horizontal position lies over the hole. */
        boolean inside(double x, double z) {
            // Both edges are inclusive, and the far bound is minX + width, so the whole area of
            // every cell counts as over the hole.
            return x >= minX && x <= minX + width && z >= minZ && z <= minZ + depth;
        }

        Point3 centre() {
            return new Point3(minX + width / 2.0d, y, minZ + depth / 2.0d);
        }
    }

    /**
     * The hole containing the given block, or {@code null} if there is none.
     *
     * <p>The open area is grown breadth-first within the layer. It must stay small, be a full
     * rectangle of open cells within the size limits and be ringed by solid blocks.
     */
    static Hole detect(int x, int y, int z, Probe probe) {
        if (!probe.open(x, y, z)) {
            return null;
        }
        Set<Long> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] {x, z});
        int minX = x, maxX = x, minZ = z, maxZ = z, area = 0;
        while (!queue.isEmpty()) {
            int[] c = queue.removeFirst();
            // Closed cells also go into seen, so each coordinate is probed only once; the 64 cap
            // counts open cells alone.
            if (!seen.add(key(c[0], c[1])) || !probe.open(c[0], y, c[1])) {
                continue;
            }
            // A cell 8 or more away from the start means the area spans at least 9 cells, which is
            // more than MAX, so the search stops early.
            if (++area > 64 || Math.abs(c[0] - x) >= MAX || Math.abs(c[1] - z) >= MAX) {
                // The open area is too large to be a hole.
                return null;
            }
            minX = Math.min(minX, c[0]);
            maxX = Math.max(maxX, c[0]);
            minZ = Math.min(minZ, c[1]);
            maxZ = Math.max(maxZ, c[1]);
            queue.add(new int[] {c[0] + 1, c[1]});
            queue.add(new int[] {c[0] - 1, c[1]});
            queue.add(new int[] {c[0], c[1] + 1});
            queue.add(new int[] {c[0], c[1] - 1});
        }

        // The flood fill may have produced an L or some other shape; only its bounding box is
        // measured here.
        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        if (width < MIN || depth < MIN || width > MAX || depth > MAX) {
            return null;
        }
        Hole hole = new Hole(minX, y, minZ, width, depth);
        // The bounding rectangle has to be open throughout.
        int open = 0;
        for (BlockPosition p : hole.cells()) {
            if (probe.open(p.x(), p.y(), p.z())) {
                open++;
            }
        }
        // Any closed cell inside the bounding box, such as the missing corner of an L shape,
        // rejects the hole.
        if (open != width * depth) {
            return null;
        }
        // Only edge-adjacent blocks are checked, so the diagonal corners may be anything.
        for (BlockPosition p : hole.sides()) {
            if (!probe.solid(p.x(), p.y(), p.z())) {
                return null;
            }
        }
        return hole;
    }

    /**
     * Whether the space beyond the hole is open: above it for a floor hole, below it for a ceiling
     * hole. A floor hole also needs solid blocks under its cells.
     */
    static boolean standalone(Hole hole, boolean floor, Probe probe) {
        // For a floor hole "beyond" is the layer above; for a ceiling hole it is the layer below.
        int beyond = floor ? 1 : -1;
        for (BlockPosition p : hole.cells()) {
            if (!probe.open(p.x(), p.y() + beyond, p.z())) {
                return false;
            }
            if (floor && !probe.solid(p.x(), p.y() - 1, p.z())) {
                return false;
            }
        }
        for (BlockPosition p : hole.sides()) {
            if (!probe.open(p.x(), p.y() + beyond, p.z())) {
                return false;
            }
        }
        return true;
    }

    private static long key(int x, int z) {
        // The mask stops a negative z from sign-extending into the x bits. For example, x 1 and z
        // −1 give 0x1_FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Whether a step from {@code from} to {@code to} crosses the hole: the feet dropping through
     * the feet plane, or the head rising through the head plane, at a point over the hole.
     */
    static boolean crosses(Hole hole, Point3 from, Point3 to, double bodyHeight) {
        double feet = hole.y() + PLANE;
        // Dropping and rising cannot both hold for one step, so at most one test applies. t is the
        // fraction of the step at the crossing: from.y 65, to.y 64.5 and hole y 64 give feet plane
        // 64.75 and t 0.5. The divisor is positive here.
        if (from.y() >= feet && to.y() < feet) {
            return insideAt(hole, from, to, (from.y() - feet) / (from.y() - to.y()));
        }
        double head = hole.y() + HEAD_PLANE;
        // The head plane lies inside the hole's own layer. The divisor is positive because to.y
        // must be above from.y.
        if (from.y() + bodyHeight < head && to.y() + bodyHeight >= head) {
            return insideAt(hole, from, to, (head - from.y() - bodyHeight) / (to.y() - from.y()));
        }
        return false;
    }

    private static boolean insideAt(Hole hole, Point3 from, Point3 to, double t) {
        double x = from.x() + t * (to.x() - from.x());
        double z = from.z() + t * (to.z() - from.z());
        return hole.inside(x, z);
    }

    /** Places to set somebody down beside a floor portal, one on each side, with a matching yaw. */
    static List<Spot> floorSpots(Hole hole, int facing) {
        List<Spot> out = new ArrayList<>(4);
        // The side in the facing direction first, then the next one, the previous one and the opposite one.
        for (int i = 0; i < 4; i++) {
            // The offsets 0, 1, 3, 2 give facing, next, previous and opposite. floorMod keeps a
            // negative facing in 0..3.
            int q = Math.floorMod(facing + (i == 0 ? 0 : i == 1 ? 1 : i == 2 ? 3 : 2), 4);
            Point3 c = hole.centre();
            Point3 point =
                switch (q) {
                    // Each spot is at the centre of a ring block and one above the layer, so the
                    // creature stands on the ring. With Minecraft yaws, q × 90 makes each spot
                    // face away from the hole.
                    case 0 -> new Point3(c.x(), hole.y() + 1, hole.minZ() + hole.depth() + 0.5d);
                    case 1 -> new Point3(hole.minX() - 0.5d, hole.y() + 1, c.z());
                    case 2 -> new Point3(c.x(), hole.y() + 1, hole.minZ() - 0.5d);
                    default -> new Point3(hole.minX() + hole.width() + 0.5d, hole.y() + 1, c.z());
                };
            out.add(new Spot(point, q * 90f));
        }
        return out;
    }

    /** Candidate positions below a ceiling hole, stepping down from just under it. */
    static List<Point3> ceilingSpots(Hole hole, double bodyHeight, int reach) {
        // A reach of 0 gives an empty list; a negative reach makes the ArrayList constructor
        // throw.
        List<Point3> out = new ArrayList<>(reach);
        Point3 c = hole.centre();
        // Flooring keeps the head below the hole's layer. For y 70 and body height 1.8 the first
        // spot is 68, so the head reaches 69.8. With reach 3 the spots are 68, 67 and 66.
        int top = (int) Math.floor(hole.y() - bodyHeight);
        for (int y = top; y > top - reach; y--) {
            out.add(new Point3(c.x(), y, c.z()));
        }
        return out;
    }

    record Spot(Point3 at, float yaw) {}

    /** Points along the rim of the hole, just above the feet plane. */
    static List<Point3> outline(Hole hole, int perEdge) {
        double y = hole.y() + PLANE + 0.05d;
        double[][] c = {
            {hole.minX(), hole.minZ()},
            {hole.minX() + hole.width(), hole.minZ()},
            {hole.minX() + hole.width(), hole.minZ() + hole.depth()},
            {hole.minX(), hole.minZ() + hole.depth()},
        };
        List<Point3> out = new ArrayList<>(4 * perEdge);
        for (int e = 0; e < 4; e++) {
            for (int i = 0; i < perEdge; i++) {
                // A single point goes at the middle of each edge. Otherwise both ends are
                // included, so every corner appears twice, once as the end of one edge and once as
                // the start of the next.
                double t = perEdge == 1 ? 0.5d : (double) i / (perEdge - 1);
                double[] a = c[e];
                // Wrapping to index 0 closes the loop from the last corner back to the first.
                double[] b = c[(e + 1) % 4];
                out.add(new Point3(a[0] + (b[0] - a[0]) * t, y, a[1] + (b[1] - a[1]) * t));
            }
        }
        return out;
    }
}
