// Stand-in of Paper/Bukkit for the console server: handler order (MONITOR last).
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
