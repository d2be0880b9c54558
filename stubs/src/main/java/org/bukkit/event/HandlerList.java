// Stand-in of Paper/Bukkit for the console server: removing registered handlers.
package org.bukkit.event;

import standin.server.StandServer;

public class HandlerList {
    public static void unregisterAll(Listener listener) { StandServer.get().plugins().unregister(listener); }
}
