package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Portal frames formed by doors. Two mirrored doors side by side act as one
 * double door centred between them.
 *
 * The geometry works against world queries ({@link Probe}) rather than the
 * live world.
 */
final class DoorPortals {
    private DoorPortals() {}

    /** The door states this mechanic reads. */
    record Door(int x, int y, int z, int facing, boolean rightHinge, boolean open) {}

    /** Seam to the world: the door standing at a block, or null when there is none. */
    interface Probe { Door door(int x, int y, int z); }

    /** Direction a door's doorway grows to, in {x, z}. */
    static int[] right(int facing) {
        int[] forward = TravelGate.forward(facing);
        // Turns forward a quarter: forward {fx, fz} becomes {-fz, fx}, so {0, 1} gives {-1, 0}.
        return new int[]{-forward[1], forward[0]};
    }

    /**
     * Frame of the portal a door forms, or {@code null} when there is no
     * door here. Centred between the partner for a pair, at the door's block
     * for a single.
     */
    static ViewFrame frame(UUID world, int x, int y, int z, Probe probe) {
        Door door = probe.door(x, y, z);
        if (door == null) return null;
        Door partner = partner(door, probe);
        double centreX = door.x() + 0.5;
        double centreZ = door.z() + 0.5;
        if (partner != null) {
            // A pair is centred on the seam between its doors: doors at x 4 and 5 give a centre of
            // 5.0.
            centreX = (door.x() + partner.x()) / 2.0 + 0.5;
            centreZ = (door.z() + partner.z()) / 2.0 + 0.5;
        }
        // A pair is 1.0 half wide and a single 0.5. Both are two blocks high.
        return new ViewFrame(world, new Point3(centreX, door.y(), centreZ),
            door.facing(), partner == null ? 0.5 : 1.0, 2.0);
    }

    /** The door forming a double door with {@code door}, or null for a single. */
    static Door partner(Door door, Probe probe) {
        // The right side is checked before the left, and the first match wins. A partner must
        // stand at the same height, face the same way and hinge on the other side.
        for (int side : new int[]{1, -1}) {
            int[] right = right(door.facing());
            Door candidate = probe.door(door.x() + right[0] * side, door.y(), door.z() + right[1] * side);
            if (candidate != null && candidate.y() == door.y() && candidate.facing() == door.facing()
                    && candidate.rightHinge() != door.rightHinge()) return candidate;
        }
        return null;
    }

    /** Every block of the opening, bottom up across the width. */
    static List<BlockPosition> cells(ViewFrame frame) {
        List<BlockPosition> cells = new ArrayList<>();
        // Column centres step by one from the left edge. Half width 0.5 gives x 0 only and 1.0
        // gives -0.5 and 0.5, so there are two or four cells.
        for (double x = -frame.halfWidth() + 0.5; x < frame.halfWidth(); x++) {
            for (int y = 0; y < 2; y++) {
                cells.add(BlockPosition.containing(frame.global(new Point3(x, y + 0.5, 0.0))));
            }
        }
        return cells;
    }

    /** Are all blocks of the opening still doors aligned on its axis? */
    static boolean intact(ViewFrame frame, Probe probe) {
        for (BlockPosition cell : cells(frame)) {
            Door door = probe.door(cell.x(), cell.y(), cell.z());
            // Only the axis is compared, so a door turned half round still counts and one turned a
            // quarter does not.
            if (door == null || door.facing() % 2 != frame.quarterTurns() % 2) return false;
        }
        return true;
    }

    /** Is the opening intact with at least one of its doors open? */
    static boolean open(ViewFrame frame, Probe probe) {
        boolean open = false;
        for (BlockPosition cell : cells(frame)) {
            Door door = probe.door(cell.x(), cell.y(), cell.z());
            if (door == null || door.facing() % 2 != frame.quarterTurns() % 2) return false;
            // There is no early exit once a door is open, so every cell is still checked for
            // alignment.
            open |= door.open();
        }
        return open;
    }
}
