package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.ParticlePathsInterface;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shape-dependent portal geometry: frame origins, outlines, crossings and exits, for upright and flat
 * portals alike.
 */
final class PortalShapes {

    private PortalShapes() {
    }

    /**
     * The origin of an upright frame at block ({@code x}, {@code y}, {@code z}): the block centre, shifted
     * half a block along the frame when the width is even.
     */
    static Point3 uprightOrigin(int x, int y, int z, int facing, int width) {
        // An even-width frame has no middle block, so the origin moves onto the boundary between
        // the two middle columns: width 4 at x = 10 facing 0 gives x 11.0.
        double shift = width % 2 == 0 ? 0.5 : 0.0;
        // Even facings run along x, odd ones along z.
        boolean alongX = Math.floorMod(facing, 2) == 0;
        return new Point3(x + 0.5 + (alongX ? shift : 0.0), y, z + 0.5 + (alongX ? 0.0 : shift));
    }

    /**
     * Shifts an even-width frame whose lateral origin lies on a block centre by half a block along the frame,
     * matching {@link #uprightOrigin}. Any other frame is returned as it is. Idempotent.
     */
    static ViewFrame centred(ViewFrame f) {
        double width = f.halfWidth() * 2.0;
        // Width comes from halfWidth, so a 1e-9 tolerance guards against rounding error before the
        // parity test.
        if (Math.abs(width - Math.rint(width)) > 1e-9 || Math.floorMod(Math.round(width), 2) != 0) {
            return f; // non-integer or odd width: leave it
        }
        boolean alongX = f.quarterTurns() % 2 == 0;
        double lateral = alongX ? f.origin().x() : f.origin().z();
        // Only a fractional part of 0.5 is shifted: 10.5 becomes 11.0, and a second call then
        // finds no centre and returns the frame unchanged.
        if (Math.abs(lateral - Math.floor(lateral) - 0.5) > 1e-9) {
            return f; // origin not on a block centre: leave it
        }
        Point3 o = alongX
            ? new Point3(lateral + 0.5, f.origin().y(), f.origin().z())
            : new Point3(f.origin().x(), f.origin().y(), lateral + 0.5);
        return new ViewFrame(f.world(), o, f.quarterTurns(), f.halfWidth(), f.height());
    }

    /** Centres every upright portal of the map. Only an upright whose frame actually moves is rebuilt; when
     * none moves, the given map is returned. */
    static Map<String, Portal> centred(Map<String, Portal> portals) {
        // A sorted copy; the caller's map is never modified.
        Map<String, Portal> out = new TreeMap<>(portals);
        boolean moved = false;
        for (Portal p : portals.values()) {
            if (p.shape() != Portal.Shape.UPRIGHT) {
                continue;
            }
            ViewFrame f = centred(p.frame());
            // An identity test: centred returns the same instance whenever nothing moves.
            if (f == p.frame()) {
                continue;
            }
            // Replaced under the portal's id, so the map's keys are expected to be the ids.
            out.put(p.id(), new Portal(p.id(), p.owner(), f, p.target(), p.publicAccess(),
                p.warmupTicks(), p.trusted(), p.paused(), p.shape()));
            moved = true;
        }
        // When nothing moved, the caller gets its own instance back and can detect that by
        // identity.
        return moved ? Collections.unmodifiableMap(out) : portals;
    }

    /**
     * Whether the eye is off the portal's plane: for a flat portal, the height 0.75 above the frame origin;
     * otherwise the frame's local z.
     */
    static boolean beside(Portal portal, Point3 eye) {
        if (portal.flat()) {
            // A flat portal's plane sits 0.75 above its origin, with a 0.05 tolerance.
            return Math.abs(eye.y() - (portal.frame().origin().y() + FlatPortals.PLANE)) > 0.05;
        }
        return Math.abs(portal.frame().local(eye).z()) > 0.05;
    }

    /** The particle outline of the portal: flat portals by their hole, upright ones by their frame. */
    static List<Point3> outline(ParticlePathsInterface paths, Portal portal, int perEdge) {
        return portal.flat()
            ? FlatPortals.outline(FlatPortals.Hole.of(portal.frame()), perEdge)
            : paths.outline(portal.frame(), perEdge);
    }

    /**
     * Whether a move from {@code from} to {@code to} passes through the portal. Doors use a radius of at most
     * {@link #DOOR_RADIUS}.
     */
    static boolean crosses(Portal portal, Point3 from, Point3 to, double radius, double height) {
        if (portal.flat()) {
            // Flat portals test the hole with the body's height.
            return FlatPortals.crosses(FlatPortals.Hole.of(portal.frame()), from, to, height);
        }
        // Doors cap the radius at DOOR_RADIUS, and only a smaller given radius applies.
        double r = portal.shape() == Portal.Shape.DOOR ? Math.min(radius, DOOR_RADIUS) : radius;
        // The frame is turned to face the side the move starts from before the crossing test.
        return PortalsPlugin.oriented(portal.frame(), from).crosses(from, to, r, height);
    }

    /**
     * A possible arrival: where to place the traveller, the yaw, whether momentum is kept, and the entry and
     * exit frames where known.
     */
    record Exit(Point3 position, float yaw, boolean keepsMomentum, ViewFrame entry, ViewFrame exit) {
    }

    interface Safe {
        boolean at(Point3 point, double height);
    }

    /**
     * The safe exits at {@code destination} for a trip through {@code entrance}. Floor destinations give
     * every safe floor spot, ceiling destinations the first safe spot below, flat entrances either side of
     * an upright destination, and upright-to-upright trips the mirrored position. An empty list means no
     * safe exit.
     */
    static List<Exit> exits(Portal entrance, Portal destination, Point3 from, float yaw,
        double height, Safe safe) {
        List<Exit> out = new ArrayList<>();
        if (destination.shape() == Portal.Shape.FLOOR) {
            for (FlatPortals.Spot spot : FlatPortals.floorSpots(
                FlatPortals.Hole.of(destination.frame()), TravelGate.facing(yaw))) {
                // Every safe floor spot is offered; none keeps momentum or carries frames.
                if (safe.at(spot.at(), height)) {
                    out.add(new Exit(spot.at(), spot.yaw(), false, null, null));
                }
            }
            return out;
        }
        if (destination.shape() == Portal.Shape.CEILING) {
            for (Point3 p : FlatPortals.ceilingSpots(FlatPortals.Hole.of(destination.frame()),
                height, CEILING_REACH)) {
                if (safe.at(p, height)) {
                    out.add(new Exit(p, yaw, false, null, null));
                    // Only the first safe ceiling spot counts.
                    break;
                }
            }
            return out;
        }
        if (entrance.flat()) {
            for (ViewFrame side : List.of(destination.frame(), PortalsPlugin.reverse(destination.frame()))) {
                // 0.8 out from the face and 0.05 above the origin; the yaw follows the chosen
                // side's facing.
                Point3 p = side.global(new Point3(0.0, 0.05, 0.8));
                if (safe.at(p, height)) {
                    out.add(new Exit(p, side.quarterTurns() * 90f, false, null, side));
                }
            }
            return out;
        }
        ViewFrame entryFrame = PortalsPlugin.oriented(entrance.frame(), from);
        // When the entry frame had to be reversed to face the traveller, the exit is taken on the
        // reversed destination side too.
        ViewFrame exitFrame = entryFrame.quarterTurns() == entrance.frame().quarterTurns()
            ? destination.frame()
            : PortalsPlugin.reverse(destination.frame());
        Point3 local = entryFrame.local(from);
        // Mirrored across the portal: local x is negated, the height kept at least 0.05, and the
        // exit set 0.8 out. Local (0.3, -0.2) exits at (-0.3, 0.05, 0.8).
        Point3 p = exitFrame.global(new Point3(-local.x(), Math.max(0.05, local.y()), 0.8));
        if (safe.at(p, height)) {
            out.add(new Exit(p, yaw, true, entryFrame, exitFrame));
        }
        return out;
    }

    /** How far below a ceiling portal exits are looked for. */
    static final int CEILING_REACH = 8;

    static final double DOOR_RADIUS = 0.2;
}
