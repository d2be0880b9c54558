// Stand-in of Paper/Bukkit for the console server: a holder of event handlers.
package org.bukkit.event;

public interface Listener {}
