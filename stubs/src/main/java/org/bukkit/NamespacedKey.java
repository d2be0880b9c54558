// Stand-in of Paper/Bukkit for the console server: a namespace:key pair.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace, key;

    /**
     * Accepts any strings; Bukkit throws on badly formed namespaces or keys.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
