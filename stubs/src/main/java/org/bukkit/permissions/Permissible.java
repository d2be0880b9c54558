// Stand-in of Paper/Bukkit for the console server: something that holds permissions.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
