// Stand-in of Paper/Bukkit for the console server: a player respawns.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;
    private final boolean bed, anchor;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bed, boolean anchor) {
        super(player); this.respawnLocation = respawnLocation; this.bed = bed; this.anchor = anchor;
    }
    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Takes null, or a location with no world, as is; Bukkit throws IllegalArgumentException for
     * either.
     */
    public void setRespawnLocation(Location location) { respawnLocation = location; }
    public boolean isBedSpawn() { return bed; }
    public boolean isAnchorSpawn() { return anchor; }
}
