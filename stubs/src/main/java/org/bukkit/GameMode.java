// Stand-in of Paper/Bukkit for the console server: game modes.
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
