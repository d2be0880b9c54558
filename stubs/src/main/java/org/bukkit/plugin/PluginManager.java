// Stand-in of Paper/Bukkit for the console server: plug-ins and events.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    void callEvent(Event event);
    Plugin[] getPlugins();
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
}
