package at.pelnolin.vystormportals;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Recognises the plugin-caused teleport that moves a player to a corrected target. */
record AdmissionCorrection(Location target) {
    /**
     * Only a teleport with cause PLUGIN whose destination equals the stored target counts; a null
     * event never matches.
     */
    boolean matches(PlayerTeleportEvent event) {
        return event != null && event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN
            && target.equals(event.getTo());
    }
}
