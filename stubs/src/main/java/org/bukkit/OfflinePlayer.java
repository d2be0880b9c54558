// Stand-in of Paper/Bukkit for the console server: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    Player getPlayer();
    boolean isOnline();
    boolean hasPlayedBefore();
}
