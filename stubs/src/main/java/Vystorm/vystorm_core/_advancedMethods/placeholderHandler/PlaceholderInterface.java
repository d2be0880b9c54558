// Replacement of Vystorm Core for the console server: the registry of placeholder namespaces.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

public class PlaceholderInterface {
    private final Map<String, PlaceholderNamespace> namespaces = new ConcurrentHashMap<>();

    /** Creates the namespace, or returns the one that exists (a disabled plug-in's is started afresh). */
    public PlaceholderNamespace register(Plugin owner, String namespace) {
        return namespaces.compute(namespace, (ns, old) -> old != null && (old.owner() == owner || old.owner().isEnabled())
                ? old : new PlaceholderNamespace(owner, ns));
    }

    public Optional<PlaceholderNamespace> namespace(String namespace) { return Optional.ofNullable(namespaces.get(namespace)); }

    public Map<String, PlaceholderNamespace> namespaces() { return namespaces; }
}
