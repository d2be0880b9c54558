// Stand-in of Paper/Bukkit for the console server: a player is teleported.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); this.cause = cause; }
    public TeleportCause getCause() { return cause; }

    public enum TeleportCause { PLUGIN, COMMAND, NETHER_PORTAL, END_PORTAL, END_GATEWAY }
}
