package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.HorizontalFrame;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A travel portal: a doorway set into a wall or standing free, or a square footprint lying on the floor.
 */
record TravelGate(UUID world, BlockPosition base, int facing, boolean inWall, int width, int height,
                  boolean floor) {

    /** The default doorway height. */
    static final int HEIGHT = 2;
    /** The widest doorway or footprint. */
    static final int MAX_WIDTH = 3;
    /** The tallest doorway. */
    static final int MAX_HEIGHT = 3;
    /** How far in front of a doorway's face a position still counts as inside it. */
    static final double REACH = 1.3;
    /** How many blocks ahead a wall is searched for. */
    static final int WALL_RANGE = 3;
    /** The pitch associated with floor footprints. */
    static final float FLOOR_PITCH = 55f;

    /** The doorway a travel door may be built as: one to three blocks wide, two or three tall. */
    record Size(int width, int height) {
        /** The default doorway. */
        static final Size DOOR = new Size(1, HEIGHT);

        /** Clamped to the supported range. */
        Size {
            // Out-of-range sizes are clamped, not rejected: 5x1 becomes 3x2, and 0x9 becomes 1x3.
            width = Math.clamp(width, 1, MAX_WIDTH);
            height = Math.clamp(height, 2, MAX_HEIGHT);
        }

        /** Parses the "WxH" spelling, falling back to the default doorway for absent or malformed values. */
        static Size parse(String text) {
            if (text == null) return DOOR;
            // Case and surrounding spaces are ignored, so " 2X3 " gives 2x3. "3x" splits into one
            // part and "x2" fails to parse, both giving the default door; numbers that are too
            // large are clamped by the constructor.
            String[] parts = text.trim().toLowerCase(Locale.ROOT).split("x");
            try {
                return parts.length == 2
                        ? new Size(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()))
                        : DOOR;
            } catch (NumberFormatException bad) {
                return DOOR;
            }
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    /** The world a placement fits the gate to. */
    interface Probe {
        /** Whether the block counts as wall. */
        boolean wall(int x, int y, int z);

        /** Whether the block is free space. */
        boolean free(int x, int y, int z);

        /** Whether the block can carry a standing doorway. */
        boolean floor(int x, int y, int z);
    }

    /** Normalizes the facing into the four cardinals and clamps the size; floor footprints are one block high. */
    TravelGate {
        // floorMod keeps negative values in range: -1 becomes 3, and 6 becomes 2.
        facing = Math.floorMod(facing, 4);
        width = Math.clamp(width, 1, MAX_WIDTH);
        // A floor footprint is always one block high, whatever height is passed; doorways stay two
        // to three.
        height = floor ? 1 : Math.clamp(height, 2, MAX_HEIGHT);
    }

    /** The default one-wide doorway. */
    TravelGate(UUID world, BlockPosition base, int facing, boolean inWall) {
        this(world, base, facing, inWall, 1, HEIGHT, false);
    }

    /** The cardinal a yaw is turned to: yaw zero looks towards +z. */
    static int facing(float yaw) {
        // Yaw rounds to the nearest quarter turn, with halves rounding up: 44 gives 0, 135 gives
        // 2, and -90 gives 3.
        return Math.floorMod(Math.round(yaw / 90f), 4);
    }

    /** The unit step in the facing's direction, as {@code {dx, dz}}. */
    static int[] forward(int facing) {
        return switch (Math.floorMod(facing, 4)) {
            // Facing 0 steps +z and facing 1 steps -x, matching the rounding in facing(yaw).
            case 0 -> new int[]{0, 1};
            case 1 -> new int[]{-1, 0};
            case 2 -> new int[]{0, -1};
            default -> new int[]{1, 0};
        };
    }

    /** The unit step sideways to the facing, as {@code {dx, dz}}. */
    static int[] side(int facing) {
        int[] f = forward(facing);
        // This is a quarter turn of forward: facing 0 (+z) gives a side step of -x.
        return new int[]{-f[1], f[0]};
    }

    /** The yaw of a cardinal facing. */
    static float yaw(int facing) {
        return Math.floorMod(facing, 4) * 90f;
    }

    /** Fits a default doorway ahead of a position, or {@code null} when none fits. */
    static TravelGate place(UUID world, int x, int y, int z, int facing, Probe probe) {
        return place(world, x, y, z, facing, Size.DOOR, probe);
    }

    /**
     * Fits a doorway of {@code size} ahead of a position: first into a wall, then standing free, an oversized request
     * falling back to the default door at each step. Returns {@code null} when nothing fits.
     */
    static TravelGate place(UUID world, int x, int y, int z, int facing, Size size, Probe probe) {
        // The repeat attempts are skipped when the request is already the default door.
        boolean door = size.equals(Size.DOOR);
        TravelGate gate = inWall(world, x, y, z, facing, size, probe);
        if (gate == null && !door) gate = inWall(world, x, y, z, facing, Size.DOOR, probe);
        if (gate == null) gate = standing(world, x, y, z, facing, size, probe);
        if (gate == null && !door) gate = standing(world, x, y, z, facing, Size.DOOR, probe);
        return gate;
    }

    /** Lateral offsets of a band of the given width, around the centre column. */
    private static int[] offsets(int width) {
        int[] out = new int[width];
        // Width 1 gives {0}, 2 gives {0, 1} and 3 gives {-1, 0, 1}. An even width extends to the
        // positive side, and 0 is always present, which order relies on.
        for (int i = 0; i < width; i++) out[i] = i - (width - 1) / 2;
        return out;
    }

    /** Looks up to {@link #WALL_RANGE} blocks ahead for a wall with a free approach and fits the opening into it. */
    private static TravelGate inWall(UUID world, int x, int y, int z, int facing, Size size, Probe probe) {
        int[] f = forward(facing);
        int[] s = side(facing);
        int[] off = offsets(size.width());
        for (int d = 1; d <= WALL_RANGE; d++) {
            int cx = x + f[0] * d;
            int cz = z + f[1] * d;
            // A cell counts as wall only when it is two blocks tall at the centre. The first such
            // cell ends the search, fitted or not.
            if (probe.wall(cx, y, cz) && probe.wall(cx, y + 1, cz)) {
                boolean open = true;
                for (int k = 1; k < d && open; k++) {
                    // The cells between the position and the wall must be free at both heights.
                    open = probe.free(x + f[0] * k, y, z + f[1] * k) && probe.free(x + f[0] * k, y + 1, z + f[1] * k);
                }
                for (int o : off)
                    for (int h = 0; h < size.height() && open; h++) {
                        int px = cx + s[0] * o, pz = cz + s[1] * o;
                        // Every column of the opening needs wall at each height and free space on
                        // the near side.
                        open = probe.wall(px, y + h, pz) && probe.free(px - f[0], y + h, pz - f[1]);
                    }
                if (open)
                    return new TravelGate(world, new BlockPosition(cx, y, cz), facing, true, size.width(), size.height(), false);
                return null; // the first wall found decides
            }
            // A cell that is neither free nor a two-high wall ends the search.
            if (!probe.free(cx, y, cz) || !probe.free(cx, y + 1, cz)) return null; // blocked before any wall
        }
        return null;
    }

    /**
     * A free-standing doorway two or one blocks ahead, at the position's height or one block above; one with floor
     * below is preferred, otherwise the first that has room is taken.
     */
    private static TravelGate standing(UUID world, int x, int y, int z, int facing, Size size, Probe probe) {
        int[] f = forward(facing);
        int[] s = side(facing);
        int[] off = offsets(size.width());
        TravelGate floating = null; // the first doorway with room but no floor below
        // Candidates are tried two ahead, one ahead, then the same positions one block higher.
        for (int raise = 0; raise <= 1; raise++)
            for (int d : new int[]{2, 1}) {
                int cx = x + f[0] * d;
                int cz = z + f[1] * d;
                int by = y + raise;
                boolean room = true;
                for (int o : off)
                    for (int h = 0; h < size.height() && room; h++)
                        room = probe.free(cx + s[0] * o, by + h, cz + s[1] * o);
                if (room) {
                    TravelGate gate = new TravelGate(world, new BlockPosition(cx, by, cz), facing, false,
                            size.width(), size.height(), false);
                    // Only the centre column's floor is tested.
                    if (probe.floor(cx, by - 1, cz)) return gate;
                    // Only the first floorless candidate is kept, so any later candidate with
                    // floor still wins.
                    if (floating == null) floating = gate;
                }
            }
        return floating;
    }

    /**
     * A square floor footprint starting two or one blocks ahead: every cell needs wall below and two free blocks above,
     * and the way to it must be free. The requested width (up to {@link #MAX_WIDTH}) is tried before a single block.
     */
    static TravelGate placeFloor(UUID world, int x, int y, int z, int facing, int width, Probe probe) {
        int[] f = forward(facing);
        int[] s = side(facing);
        // A width of one or less tries only a single block. A larger width is capped at three and
        // falls back to one block.
        for (int w : width > 1 ? new int[]{Math.min(width, MAX_WIDTH), 1} : new int[]{1})
            for (int d : new int[]{2, 1}) {
                int[] off = offsets(w);
                // Width 3 has offsets starting at -1, so the centre sits d+1 ahead and the near
                // row d ahead. Width 2 starts at 0, so the centre is d ahead and the rows are d
                // and d+1.
                int centre = d - off[0]; // the footprint's near edge lies d blocks ahead
                int cx = x + f[0] * centre;
                int cz = z + f[1] * centre;
                boolean room = true;
                for (int lateral : off)          // wall below, free space above
                    for (int along : off) {
                        int px = cx + s[0] * lateral + f[0] * along;
                        int pz = cz + s[1] * lateral + f[1] * along;
                        // Any failing cell rules the whole footprint out.
                        room &= probe.wall(px, y - 1, pz) && probe.free(px, y, pz) && probe.free(px, y + 1, pz);
                    }
                for (int k = 1; k < d && room; k++)
                    room = probe.free(x + f[0] * k, y, z + f[1] * k) && probe.free(x + f[0] * k, y + 1, z + f[1] * k);
                if (room)
                    return new TravelGate(world, new BlockPosition(cx, y - 1, cz), facing, true, w, 1, true);
            }
        return null;
    }

    /**
     * A doorway one block behind a position, facing back: set into a wall when there is one, or standing in free space.
     * A non-default size falls back to the default door.
     */
    static TravelGate placeBehind(UUID world, double x, double y, double z, float yaw, Size size, Probe probe) {
        int facing = facing(yaw);
        // The gate faces back towards the position; the constructor folds facing+2 into range.
        int back = facing + 2;
        int[] f = forward(facing);
        // Subtracting a hair before rounding up keeps a position resting on a block top at that
        // height. For example, y 64.0 and 64.005 both give 64, and y 63.5 also gives 64.
        int by = (int) Math.ceil(y - 0.01);
        // The gate cell is one block against the facing, behind the position.
        int cx = (int) Math.floor(x - f[0]);
        int cz = (int) Math.floor(z - f[1]);
        for (Size sz : size.equals(Size.DOOR) ? new Size[]{Size.DOOR} : new Size[]{size, Size.DOOR}) {
            int[] s = side(back);
            int[] off = offsets(sz.width());
            boolean wall = true;
            boolean free = true;
            for (int o : off)
                for (int h = 0; h < sz.height(); h++) {
                    int px = cx + s[0] * o, pz = cz + s[1] * o;
                    // wall needs every column to be wall with free space on the position's side;
                    // free needs every block open. The inWall flag takes the wall result.
                    wall &= probe.wall(px, by + h, pz) && probe.free(px + f[0], by + h, pz + f[1]);
                    free &= probe.free(px, by + h, pz);
                }
            if (wall || free)
                return new TravelGate(world, new BlockPosition(cx, by, cz), back, wall, sz.width(), sz.height(), false);
        }
        return null;
    }

    /** Every block the gate occupies: a footprint's cells, or a doorway's columns with the centre column first. */
    List<BlockPosition> blocks() {
        int[] s = side(facing);
        int[] f = forward(facing);
        int[] off = offsets(width);
        // The capacity covers width columns of height blocks, or width squared cells for a
        // footprint.
        List<BlockPosition> out = new ArrayList<>(width * Math.max(height, width));
        if (floor) {
            for (int lateral : off)
                for (int along : off)
                    out.add(new BlockPosition(base.x() + s[0] * lateral + f[0] * along, base.y(),
                            base.z() + s[1] * lateral + f[1] * along));
        } else for (int o : order(off)) for (int h = 0; h < height; h++)
            out.add(new BlockPosition(base.x() + s[0] * o, base.y() + h, base.z() + s[1] * o));
        return out;
    }

    /** The offsets with the centre column first. */
    private static int[] order(int[] off) {
        int[] out = new int[off.length];
        int n = 0;
        // The centre offset 0 goes first; offsets always contains it.
        out[n++] = 0;
        for (int o : off) if (o != 0) out[n++] = o;
        return out;
    }

    /** The bottom centre of a doorway's opening, or the top centre of a floor footprint. */
    private Point3 foot() {
        int[] s = side(facing);
        int[] off = offsets(width);
        // This is the midpoint of the band: 0 for widths 1 and 3, and 0.5 for width 2, whose band
        // extends to the positive side.
        double shift = (off[0] + off[width - 1]) / 2.0;
        if (floor) {
            int[] f = forward(facing);
            // For a footprint the same shift applies along the facing, and the height is the top
            // of the base block.
            return new Point3(base.x() + 0.5 + (s[0] + f[0]) * shift, base.y() + 1, base.z() + 0.5 + (s[1] + f[1]) * shift);
        }
        return new Point3(base.x() + 0.5 + s[0] * shift, base.y(), base.z() + 0.5 + s[1] * shift);
    }

    /** The frame of the opening, facing out of it. */
    ViewFrame entry() {
        // Facing plus two turns the frame out of the opening. A footprint's frame is one block
        // high.
        return new ViewFrame(world, foot(), facing + 2, width / 2.0, floor ? 1.0 : height);
    }

    /** The horizontal frame over the gate. */
    HorizontalFrame horizontal() {
        Point3 c = foot();
        return new HorizontalFrame(world, new Point3(c.x(), base.y() + 0.75, c.z()), width / 2.0, width / 2.0);
    }

    /** Whether a position lies inside the gate's entry volume. */
    boolean contains(double x, double y, double z) {
        Point3 c = foot();
        // A footprint counts positions inside its square and within 0.6 of its top surface.
        if (floor) return Math.abs(x - c.x()) < width / 2.0 && Math.abs(z - c.z()) < width / 2.0
                && y > c.y() - 0.6 && y < c.y() + 0.6;
        Point3 local = entry().local(new Point3(x, y, z));
        // In entry-frame coordinates the position must lie within half the width sideways, from
        // 0.5 behind to REACH in front, and from one block below the foot up to the height.
        return Math.abs(local.x()) < width / 2.0 && local.z() > -0.5 && local.z() < REACH
                && local.y() >= -1.0 && local.y() < height;
    }

    /** Whether the gate is seen from an eye: from above a floor footprint, from in front of a doorway. */
    boolean seenFrom(Point3 eye) {
        // The eye must be 0.05 above the top surface or in front of the face, so an eye exactly
        // level with it does not count.
        return floor ? eye.y() > base.y() + 1.05 : entry().local(eye).z() > 0.05;
    }

    /** The gate's centre. */
    Point3 centre() {
        Point3 c = foot();
        return floor ? new Point3(c.x(), c.y() - 0.5, c.z()) : new Point3(c.x(), c.y() + height / 2.0, c.z());
    }

    /** A point in front of the gate. */
    Point3 front() {
        int[] f = forward(facing);
        Point3 c = foot();
        // Doorways step one block out. A footprint steps 0.8 past its half width, for example 2.3
        // for width 3.
        double out = floor ? width / 2.0 + 0.8 : 1.0;
        return new Point3(c.x() - f[0] * out, c.y(), c.z() - f[1] * out);
    }

    /** The yaw pointing away from the gate's face. */
    float frontYaw() {
        return yaw(facing + 2);
    }

    /** A default-sized landing frame at a position. */
    static ViewFrame exit(UUID world, double x, double y, double z, float yaw) {
        return exit(world, x, y, z, yaw, 0.5, 2.0);
    }

    /** A horizontal landing frame around a position. */
    static HorizontalFrame exitBelow(UUID world, double x, double y, double z, double half) {
        // The frame sits 0.75 up inside the block that contains the position.
        return new HorizontalFrame(world, new Point3(x, Math.floor(y) + 0.75, z), half, half);
    }

    /** A landing frame set back from a position against the yaw's cardinal. */
    static ViewFrame exit(UUID world, double x, double y, double z, float yaw, double halfWidth, double height) {
        int facing = facing(yaw);
        int[] f = forward(facing);
        // The frame is set back 0.8 against the yaw's cardinal.
        return new ViewFrame(world, new Point3(x - f[0] * 0.8, y, z - f[1] * 0.8), facing, halfWidth, height);
    }

    /** {@code perEdge} points along each edge of the gate's outline. */
    List<Point3> edges(int perEdge) {
        return edges(perEdge, 1.0);
    }

    /** The leading fraction of the outline points, at least one point. */
    List<Point3> edges(int perEdge, double part) {
        List<Point3> all = new ArrayList<>(4 * perEdge);
        if (floor) {
            Point3 c = foot();
            double h = width / 2.0;
            double y = c.y() + 0.05;
            double[][] k = {{-h, -h}, {h, -h}, {h, h}, {-h, h}};
            for (int e = 0; e < 4; e++)
                for (int i = 0; i < perEdge; i++) {
                    // t runs from 0 to 1 inclusive, so each corner appears at the end of one edge
                    // and the start of the next. A single point per edge is its midpoint.
                    double t = perEdge == 1 ? 0.5 : i / (double) (perEdge - 1);
                    double[] from = k[e], to = k[(e + 1) % 4];
                    all.add(new Point3(c.x() + from[0] + (to[0] - from[0]) * t, y,
                            c.z() + from[1] + (to[1] - from[1]) * t));
                }
        } else {
            ViewFrame frame = entry();
            // In a wall the outline is drawn 0.52 out from the opening's plane along the frame's
            // depth.
            double front = inWall ? 0.52 : 0.0;
            double h = width / 2.0;
            double[][] c = {{-h, 0}, {h, 0}, {h, height}, {-h, height}};
            for (int e = 0; e < 4; e++)
                for (int i = 0; i < perEdge; i++) {
                    double t = perEdge == 1 ? 0.5 : i / (double) (perEdge - 1);
                    double[] from = c[e], to = c[(e + 1) % 4];
                    all.add(frame.global(new Point3(from[0] + (to[0] - from[0]) * t,
                            from[1] + (to[1] - from[1]) * t, front)));
                }
        }
        // part is clamped to 0..1 and rounded up. With 16 points, 0.5 keeps 8 and 0 still keeps
        // one. A full part returns the list itself, and a partial one returns a copy.
        int keep = (int) Math.ceil(all.size() * Math.clamp(part, 0.0, 1.0));
        return keep >= all.size() ? all : new ArrayList<>(all.subList(0, Math.max(1, keep)));
    }
}
