// Stand-in of Paper/Bukkit for the console server: who sends commands and receives messages (an Adventure audience, as on Paper).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible, Audience {
    String getName();
    Server getServer();
    void sendMessage(String message);
}
