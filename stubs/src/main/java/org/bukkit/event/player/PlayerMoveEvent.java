// Stand-in of Paper/Bukkit for the console server: a player moves.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    private Location to;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    /**
     * Takes null, or a location with no world, as is; Bukkit throws IllegalArgumentException for
     * either.
     */
    public void setTo(Location to) { this.to = to; }
}
