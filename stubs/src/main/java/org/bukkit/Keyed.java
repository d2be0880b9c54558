// Stand-in of Paper/Bukkit for the console server: things with a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
