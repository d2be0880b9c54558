// Stand-in of Paper/Bukkit for the console server: events about a player.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected Player player;

    protected PlayerEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
}
