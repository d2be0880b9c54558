// Stand-in of Paper/Bukkit for the console server: removing registered handlers.
package org.bukkit.event;

import org.bukkit.plugin.Plugin;
import standin.server.StandServer;

public class HandlerList {
    public static void unregisterAll(Listener listener) { StandServer.get().plugins().unregister(listener); }
    public static void unregisterAll(Plugin plugin) { StandServer.get().plugins().unregister(plugin); }
}
