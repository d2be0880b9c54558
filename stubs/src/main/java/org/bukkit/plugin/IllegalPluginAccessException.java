// Stand-in of Paper/Bukkit for the console server: use of a disabled plug-in.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
