package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.HorizontalFrame;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A view whose selected cell set does not flicker.
 *
 * <p>Every cell carries a world-fixed box, and a cell already drawn is kept against a looser bound ({@link #KEEP_MARGIN}) than the
 * one that admitted it, so a cell straddling an edge does not toggle on and off from frame to frame.
 */
final class StableView {

    /** How far a drawn cell is held over the edge, in blocks. */
    static final double KEEP_MARGIN = 0.5;

    /** One block of the footprint. */
    record Cell(BlockPosition pos, int layer, boolean shell, double[] box) {
    }

    /** A seen test: whether a cell is in view from the eye, within a margin. */
    private interface Sight {
        boolean seen(Point3 eye, Cell cell, double margin);
    }

    /** A cover test: whether a cell passes the solid-matter check from the eye. */
    private interface Cover {
        boolean hidden(Point3 eye, Cell cell, Predicate<BlockPosition> solid);
    }

    private final List<Cell> cells;
    private final Set<BlockPosition> always;
    private final int depth;
    private final Sight sight;
    private final Cover cover;
    private Set<BlockPosition> shellSet;

    private StableView(List<Cell> cells, Set<BlockPosition> always, int depth, Sight sight, Cover cover) {
        // The lists are copied, so later changes by the caller do not reach the view.
        this.cells = List.copyOf(cells);
        this.always = Set.copyOf(always);
        this.depth = depth;
        this.sight = sight;
        this.cover = cover;
    }

    int depth() {
        return depth;
    }

    List<Cell> cells() {
        return cells;
    }

    /** An upright view: the cells behind the frame's plane, layer by layer, over a footprint one wider than {@code radius} on
     * each side. The outermost ring is marked as shell. Each cell's box is computed once in the frame's local space. */
    static StableView upright(ViewFrame frame, int radius, int maxDepth, int room, boolean shell) {
        List<Cell> all = new ArrayList<>();
        Set<BlockPosition> taken = new HashSet<>();
        // With radius 2, r is 3, giving a 7x7 footprint per layer whose outer ring is the shell.
        int r = radius + 1;
        for (int z = 0; z <= maxDepth; z++) {
            for (int y = -r; y <= r; y++) {
                for (int x = -r; x <= r; x++) {
                    BlockPosition p = BlockPosition.containing(
                            frame.global(new Point3(x, y + 0.5, -z - 0.5)));
                    // Two samples can fall in the same world block. The first one, at the
                    // shallower layer, keeps it.
                    if (taken.contains(p)) continue;
                    Point3 a = frame.local(new Point3(p.x(), p.y(), p.z()));
                    Point3 b = frame.local(new Point3(p.x() + 1, p.y() + 1, p.z() + 1));
                    // The box is the local-space min and max of two opposite block corners.
                    double[] box = {Math.min(a.x(), b.x()), Math.max(a.x(), b.x()),
                            Math.min(a.y(), b.y()), Math.max(a.y(), b.y()),
                            Math.min(a.z(), b.z()), Math.max(a.z(), b.z())};
                    if (box[5] > 1e-9) continue; // Reaches through the frame's plane.
                    taken.add(p);
                    all.add(new Cell(p, z, Math.abs(x) == r || Math.abs(y) == r, box));
                }
            }
        }
        int depth = depthFor(all, maxDepth, room, shell);
        return new StableView(fix(all, depth, shell), Set.of(), depth,
                (eye, cell, margin) -> seenUpright(frame, frame.local(eye), cell.box(), margin),
                (eye, cell, solid) -> hiddenOutside(frame, frame.local(eye), cell.box(), solid));
    }

    /** A downward view: the layers below the frame's plane, seen through the mask's holes. The mask cells are always shown. */
    static StableView horizontal(HorizontalFrame frame, Set<BlockPosition> mask, int radius, int maxDepth, int room, boolean shell) {
        List<Cell> all = new ArrayList<>();
        int cx = (int) Math.floor(frame.origin().x());
        int cz = (int) Math.floor(frame.origin().z());
        int planeY = (int) Math.floor(frame.origin().y());
        int r = radius + 1;
        for (int down = 1; down <= maxDepth; down++) {
            for (int z = -r; z <= r; z++) {
                for (int x = -r; x <= r; x++) {
                    BlockPosition p = new BlockPosition(cx + x, planeY - down, cz + z);
                    // Downward cells carry no box, because their seen test works from positions
                    // and the mask.
                    all.add(new Cell(p, down, Math.abs(x) == r || Math.abs(z) == r, null));
                }
            }
        }
        // Mask cells are always shown, so they use up room first. For example, room 100 with 12
        // mask cells leaves 88 for the layers.
        int depth = depthFor(all, maxDepth, room - mask.size(), shell);
        Set<BlockPosition> holes = Set.copyOf(mask);
        int[] b = bounds(holes);
        return new StableView(fix(all, depth, shell), holes, depth,
                (eye, cell, margin) -> seenDown(frame, eye, holes, b, cell.pos(), margin),
                (eye, cell, solid) -> true); // The downward view has no cover test.
    }

    /** The mask's x and z extent, as {minX, maxX, minZ, maxZ} with the max edges exclusive. */
    private static int[] bounds(Set<BlockPosition> mask) {
        // An empty mask leaves these sentinels in place. seenDown rejects an empty mask before
        // reading them.
        int[] b = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (BlockPosition m : mask) {
            b[0] = Math.min(b[0], m.x());
            b[1] = Math.max(b[1], m.x() + 1);
            b[2] = Math.min(b[2], m.z());
            b[3] = Math.max(b[3], m.z() + 1);
        }
        return b;
    }

    /** Cut to the given depth and settle each kept cell's shell flag. */
    private static List<Cell> fix(List<Cell> all, int depth, boolean shell) {
        List<Cell> out = new ArrayList<>();
        for (Cell c : all) {
            if (!counts(c, depth, shell)) continue;
            // In shell mode the outer ring and the deepest layer form the shell.
            out.add(new Cell(c.pos(), c.layer(),
                    shell && (c.shell() || c.layer() == depth), c.box()));
        }
        return out;
    }

    /** Whether a cell is kept at this depth: in shell mode every layer up to it, otherwise the inner cells above it. */
    private static boolean counts(Cell c, int depth, boolean shell) {
        // In non-shell mode the outer ring and the layer equal to depth are dropped. With radius 2
        // that keeps 25 cells per layer. Upright layers start at 0, so depth 3 keeps 75 cells.
        // Downward layers start at 1, so depth 3 keeps 50.
        return shell ? c.layer() <= depth : !c.shell() && c.layer() < depth;
    }

    /** The deepest depth whose kept cell count still fits {@code room}, but never less than one. */
    static int depthFor(List<Cell> all, int maxDepth, int room, boolean shell) {
        // The loop stops above 1, so depth 1 is returned even when it does not fit room.
        for (int d = maxDepth; d > 1; d--) {
            int n = 0;
            for (Cell c : all) if (counts(c, d, shell)) n++;
            if (n <= room) return d;
        }
        return 1;
    }

    /** What may be drawn for this frame: the always-shown cells, every cell in view, and every already-shown cell still in view
     * within {@link #KEEP_MARGIN}. */
    Set<BlockPosition> select(Point3 eye, Set<BlockPosition> shown, Predicate<BlockPosition> excluded) {
        return select(eye, shown, excluded, null);
    }

    /** The same, additionally dropping cells that fail the cover test against {@code solid}. Passing {@code null} turns the cover
     * test off. */
    Set<BlockPosition> select(Point3 eye, Set<BlockPosition> shown, Predicate<BlockPosition> excluded,
                              Predicate<BlockPosition> solid) {
        Set<BlockPosition> out = new LinkedHashSet<>();
        // Always-shown cells skip the seen test and can only be removed by excluded.
        for (BlockPosition p : always) if (!excluded.test(p)) out.add(p);
        for (Cell c : cells) {
            if (excluded.test(c.pos())) continue;
            // This is the anti-flicker rule: a new cell must be seen with no margin, while a cell
            // already shown is kept within KEEP_MARGIN.
            if (!(sight.seen(eye, c, 0)
                    || (shown.contains(c.pos()) && sight.seen(eye, c, KEEP_MARGIN)))) continue;
            // A cell is kept only when hidden returns true. The downward view's test always
            // returns true, so solid changes nothing there.
            if (solid != null && !cover.hidden(eye, c, solid)) continue;
            out.add(c.pos());
        }
        return out;
    }

    /** Whether a cell is part of the shell. */
    boolean shell(BlockPosition pos) {
        return shellCells().contains(pos);
    }

    /** The shell cells of this view, built once. */
    Set<BlockPosition> shellCells() {
        // Built lazily and cached, which stays valid because cells never change after
        // construction.
        if (shellSet == null) {
            Set<BlockPosition> s = new HashSet<>();
            for (Cell c : cells) if (c.shell()) s.add(c.pos());
            shellSet = s;
        }
        return shellSet;
    }

    /** Whether a local-frame box, projected onto the frame's plane, overlaps the frame's opening widened by {@code margin}. */
    static boolean seenUpright(ViewFrame frame, Point3 eyeLocal, double[] box, double margin) {
        double[] r = projected(eyeLocal, box);
        return r != null
                && r[1] > -frame.halfWidth() - margin && r[0] < frame.halfWidth() + margin
                && r[3] > -margin && r[2] < frame.height() + margin;
    }

    /** The box's corners projected from the eye onto the frame's plane (local z = 0), as {minX, maxX, minY, maxY}. Null when the
     * eye is not in front of the plane. */
    static double[] projected(Point3 eyeLocal, double[] box) {
        double ex = eyeLocal.x(), ey = eyeLocal.y(), ez = eyeLocal.z();
        // Every cell box has z at or below about 0, so with the eye in front, ez - qz is positive
        // and t lies in (0, 1].
        if (ez <= 1e-6) return null;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            double qx = box[(i & 1) == 0 ? 0 : 1];
            double qy = box[(i & 2) == 0 ? 2 : 3];
            double qz = box[(i & 4) == 0 ? 4 : 5];
            // For example, an eye at z=2 and a corner at z=-2 give t=0.5.
            double t = ez / (ez - qz);
            double px = ex + t * (qx - ex);
            double py = ey + t * (qy - ey);
            minX = Math.min(minX, px);
            maxX = Math.max(maxX, px);
            minY = Math.min(minY, py);
            maxY = Math.max(maxY, py);
        }
        return new double[] {minX, maxX, minY, maxY};
    }

    /** The upright view's cover test. True when the box's projection lies inside the frame's opening, or when every sampled point
     * of the projection outside the opening, at one-block steps, falls on a solid block just in front of the plane. */
    static boolean hiddenOutside(ViewFrame frame, Point3 eyeLocal, double[] box, Predicate<BlockPosition> solid) {
        double[] r = projected(eyeLocal, box);
        if (r == null) return false;
        double hw = frame.halfWidth(), h = frame.height();
        // Inset slightly so an edge the projection only grazes is not sampled.
        double eps = 1e-4;
        // x1 is never below x0, so the sampling loops run at least once even for a sliver.
        double x0 = r[0] + eps, x1 = Math.max(x0, r[1] - eps);
        double y0 = r[2] + eps, y1 = Math.max(y0, r[3] - eps);
        // A projection wholly inside the opening has nothing outside it to check.
        if (x0 >= -hw && x1 <= hw && y0 >= 0 && y1 <= h) return true;
        // Steps are one block, and the last step is clamped to x1 so the far edge is always
        // sampled. For x0=0.2 and x1=2.5 the samples are 0.2, 1.2, 2.2 and 2.5.
        for (double x = x0; ; x = Math.min(x + 1, x1)) {
            for (double y = y0; ; y = Math.min(y + 1, y1)) {
                // A sample outside the opening must land on solid matter.
                boolean open = x > -hw && x < hw && y > 0 && y < h;
                // The block sampled sits at local z 0.01, just in front of the plane.
                if (!open && !solid.test(BlockPosition.containing(
                        frame.global(new Point3(x, y, 0.01))))) return false;
                if (y >= y1) break;
            }
            if (x >= x1) break;
        }
        return true;
    }

    /** The downward view's seen test: whether the block's projected footprint overlaps any mask cell, widened by
     * {@code margin}. */
    static boolean seenDown(HorizontalFrame frame, Point3 eye, Set<BlockPosition> mask, int[] bounds,
                            BlockPosition p, double margin) {
        // Needs holes to look through and an eye above the plane.
        if (mask.isEmpty() || eye.y() - frame.origin().y() <= 1e-6) return false;
        double[] box = ViewShell.projectedDown(frame, eye, p);
        // No projection means the cell is not seen.
        if (box == null) return false;
        // Quick reject against the mask's overall extent.
        if (box[1] <= bounds[0] - margin || box[0] >= bounds[1] + margin
                || box[3] <= bounds[2] - margin || box[2] >= bounds[3] + margin) return false;
        for (BlockPosition m : mask) {
            // Mask cells span m to m+1, matching the exclusive max edges used in bounds.
            if (box[1] > m.x() - margin && box[0] < m.x() + 1 + margin
                    && box[3] > m.z() - margin && box[2] < m.z() + 1 + margin) return true;
        }
        return false;
    }
}
