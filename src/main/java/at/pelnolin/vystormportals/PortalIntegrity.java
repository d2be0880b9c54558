package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether an existing gate is still intact.
 *
 * <p>An unloaded area is not evidence either way and ends in {@link State#UNKNOWN}.
 */
final class PortalIntegrity {
    enum State { INTACT, BROKEN, UNKNOWN }

    /** Whether the chunk of a column is loaded. */
    interface Loaded { boolean loaded(int x, int z); }

    private PortalIntegrity() {}

    /** A flat gate is intact while its sides are solid and its cells open; unknown if any of it
     * lies in an unloaded chunk. */
    static State flat(final FlatPortals.Hole hole, final FlatPortals.Probe probe, final Loaded loaded) {
        // Every column is checked for a loaded chunk before any block is probed, so no block is
        // read in an unloaded area.
        final List<BlockPosition> all = new ArrayList<>(hole.sides());
        all.addAll(hole.cells());
        for (final BlockPosition p : all) {
            if (!loaded.loaded(p.x(), p.z())) { return State.UNKNOWN; }
        }
        for (final BlockPosition p : hole.sides()) {
            if (!probe.solid(p.x(), p.y(), p.z())) { return State.BROKEN; }
        }
        for (final BlockPosition p : hole.cells()) {
            if (!probe.open(p.x(), p.y(), p.z())) { return State.BROKEN; }
        }
        return State.INTACT;
    }

    /** Whether the box of the hole lies within {@code radius} of a detonation center. */
    static boolean inBlast(final FlatPortals.Hole hole, final double x, final double y, final double z,
        final double radius) {
        // Each distance is the gap from the center to the box on that axis, zero when inside.
        // Example: minX 10 with width 3 spans 10 to 13; x = 15 gives dx = 2.
        final double dx = Math.max(0, Math.max(hole.minX() - x, x - (hole.minX() + hole.width())));
        final double dz = Math.max(0, Math.max(hole.minZ() - z, z - (hole.minZ() + hole.depth())));
        // The hole's box is one block tall.
        final double dy = Math.max(0, Math.max(hole.y() - y, y - (hole.y() + 1)));

        // Squares are compared to avoid a square root. A box exactly at the radius counts as hit.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /** A door gate: unknown when a cell is unloaded, otherwise as {@link DoorPortals#intact} judges it. */
    static State door(final ViewFrame frame, final DoorPortals.Probe probe, final Loaded loaded) {
        // Loading is checked for every cell before DoorPortals probes any block.
        for (final BlockPosition p : DoorPortals.cells(frame)) {
            if (!loaded.loaded(p.x(), p.z())) { return State.UNKNOWN; }
        }
        return DoorPortals.intact(frame, probe) ? State.INTACT : State.BROKEN;
    }
}
