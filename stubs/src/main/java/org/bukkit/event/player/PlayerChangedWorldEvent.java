// Stand-in of Paper/Bukkit for the console server: a player arrived in another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) { super(player); }
}
