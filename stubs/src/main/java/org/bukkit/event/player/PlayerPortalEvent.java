// Stand-in of Paper/Bukkit for the console server: a player uses a nether or end portal (handlers of PlayerTeleportEvent do not get it).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerPortalEvent extends PlayerTeleportEvent {
    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to, cause); }
}
