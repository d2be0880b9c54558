package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.HorizontalFrame;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * One registered portal.
 *
 * <p>A portal teleports to the portal {@link #target() linked} to it. Its visual is a view frame.</p>
 */
public record Portal(
    String id,
    UUID owner,
    ViewFrame frame,
    String target,
    boolean publicAccess,
    int warmupTicks,
    Set<UUID> trusted,
    boolean paused,
    Shape shape) {
    /** Cap so the portal file cannot be inflated. */
    static final int MAX_TRUSTED = 64;

    /** How the aperture lies in space.
     *
     * <p>{@link #UPRIGHT} is the classic wall portal. {@link #FLOOR} and {@link #CEILING} are
     * flat apertures; {@link #DOOR} is an upright doorway. A missing value is read as
     * {@link #UPRIGHT}; an unknown one is rejected. */
    public enum Shape {
        /**
         * parse matches these names case-insensitively after stripping whitespace.
         */
        UPRIGHT, FLOOR, CEILING, DOOR;

        boolean flat() { return this == FLOOR || this == CEILING; }

        static Shape parse(final String text) {
            // Only null means upright. Blank or unknown text throws.
            if (text == null) { return UPRIGHT; }

            for (final Shape shape : values()) {
                if (shape.name().equalsIgnoreCase(text.strip())) { return shape; }
            }
            throw new IllegalArgumentException("Unknown portal shape " + text);
        }
    }

    /**
     * Validates the fields; the trust list is copied and sorted, a missing shape becomes
     * {@link Shape#UPRIGHT}.
     */
    public Portal {
        Objects.requireNonNull(id);
        Objects.requireNonNull(owner);
        Objects.requireNonNull(frame);

        // A name is 1 to 40 characters from lowercase letters, digits, '_' and '-'.
        if (!id.matches("[a-z0-9_-]{1,40}")) { throw new PortalInputException("invalid-name", "Invalid portal name"); }

        // A null target means the portal is unlinked. Otherwise it follows the same pattern as a
        // name.
        if (target != null && !target.matches("[a-z0-9_-]{1,40}")) {
            throw new IllegalArgumentException("Invalid target");
        }
        // A null target never equals the id, so unlinked portals pass.
        if (id.equals(target)) { throw new PortalInputException("self-link", "A portal cannot target itself"); }

        // The range includes both ends: at most 200 ticks, 10 seconds at 20 ticks per second.
        if (warmupTicks < 0 || warmupTicks > 200) {
            throw new PortalInputException("warmup", "Warmup must be 0..200 ticks");
        }
        // Copying keeps later changes to the caller's set out of the portal. The TreeSet sorts and
        // drops duplicates, and it rejects a null player.
        trusted = trusted == null ? Set.of() : Collections.unmodifiableSet(new TreeSet<>(trusted));

        // The cap is checked after duplicates are merged.
        if (trusted.size() > MAX_TRUSTED) { throw new IllegalArgumentException("At most 64 trusted players"); }

        // The owner cannot be on their own trust list.
        if (trusted.contains(owner)) { throw new IllegalArgumentException("The owner cannot be trusted on their own portal"); }
        shape = shape == null ? Shape.UPRIGHT : shape;
    }

    /** Constructor without shape; the portal is upright. */
    public Portal(
        final String id,
        final UUID owner,
        final ViewFrame frame,
        final String target,
        final boolean publicAccess,
        final int warmupTicks,
        final Set<UUID> trusted,
        final boolean paused) { this(id, owner, frame, target, publicAccess, warmupTicks, trusted, paused, Shape.UPRIGHT); }

    /** Constructor without pause; the portal is not paused. */
    public Portal(
        final String id,
        final UUID owner,
        final ViewFrame frame,
        final String target,
        final boolean publicAccess,
        final int warmupTicks,
        final Set<UUID> trusted) { this(id, owner, frame, target, publicAccess, warmupTicks, trusted, false); }

    /** Constructor without trust list. */
    public Portal(
        final String id,
        final UUID owner,
        final ViewFrame frame,
        final String target,
        final boolean publicAccess,
        final int warmupTicks) { this(id, owner, frame, target, publicAccess, warmupTicks, Set.of()); }

    /** Sets whether this portal is paused. */
    public Portal pause(final boolean value) {
        // Every copy goes back through the canonical constructor, so all checks run again.
        return new Portal(id, owner, frame, target, publicAccess, warmupTicks, trusted, value, shape);
    }

    /** Whether travel to the destination is possible: it exists and neither end is paused. */
    boolean routeOpen(final Portal destination) {
        return destination != null && !paused && !destination.paused();
    }

    /** Link step: new target, otherwise unchanged. */
    public Portal link(final String target) {
        // Linking to the portal's own id throws, the same as a self-link at creation.
        return new Portal(id, owner, frame, target, publicAccess, warmupTicks, trusted, paused, shape);
    }

    /** Renaming: new name, otherwise unchanged including target. */
    public Portal rename(final String newId) {
        // Renaming to the current target's id throws as a self-link.
        return new Portal(newId, owner, frame, target, publicAccess, warmupTicks, trusted, paused, shape);
    }

    /** Sets whether the portal is public. */
    public Portal access(final boolean value) {
        return new Portal(id, owner, frame, target, value, warmupTicks, trusted, paused, shape);
    }

    /** Replaces the warmup, every other field as before. */
    public Portal warmup(final int ticks) {
        return new Portal(id, owner, frame, target, publicAccess, ticks, trusted, paused, shape);
    }

    /** Adds a player to the trust list; repeated trusting stays one entry. */
    public Portal trust(final UUID player) {
        // Trusting the owner, or a 65th player, throws from the constructor.
        final Set<UUID> next = new TreeSet<>(trusted);

        next.add(player);
        return new Portal(id, owner, frame, target, publicAccess, warmupTicks, next, paused, shape);
    }

    /**
     * Removing a player who is not trusted yields an equal portal.
     */
    public Portal untrust(final UUID player) {
        final Set<UUID> next = new TreeSet<>(trusted);

        next.remove(player);
        return new Portal(id, owner, frame, target, publicAccess, warmupTicks, next, paused, shape);
    }

    /** Whether the aperture lies flat (floor/ceiling). */
    boolean flat() { return shape.flat(); }

    /** Flat aperture of the portal, raised 0.75 above the origin, half the frame's height deep. */
    HorizontalFrame horizontal() {
        final Point3 o = frame.origin();

        // Example: height 4 gives a depth of 2.0, and origin y 64 gives an aperture at y 64.75.
        return new HorizontalFrame(frame.world(), new Point3(o.x(), o.y() + FlatPortals.PLANE, o.z()),
            frame.halfWidth(), frame.height() / 2.0);
    }
}
