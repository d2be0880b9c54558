package at.pelnolin.vystormportals;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A saved trip: its name, the player who owns it and the portal ids it visits in order. Names and
 * stop counts are checked by the trip command, not here.
 */
record PortalTrip(String id, UUID owner, List<String> stops) {
    /** The stops are copied, so a later change to the caller's list does not reach the trip. */
    PortalTrip {
        Objects.requireNonNull(id);
        Objects.requireNonNull(owner);
        stops = List.copyOf(stops);
    }
}
