// Stand-in of Paper/Bukkit for the console server: a namespace:key pair.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? minecraft(text) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
