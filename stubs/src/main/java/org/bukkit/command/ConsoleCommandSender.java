// Stand-in of Paper/Bukkit for the console server: the server console as a command sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
