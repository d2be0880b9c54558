// Stand-in of Paper/Bukkit for the console server: tags as a set of materials chosen by a rule.
package standin.server;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

public record StandTag(NamespacedKey key, Set<Material> values) implements Tag<Material> {
    public static Tag<Material> materials(String name, Predicate<Material> rule) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) if (m.isBlock() && rule.test(m)) set.add(m);
        return new StandTag(NamespacedKey.minecraft(name), Set.copyOf(set));
    }
    @Override public boolean isTagged(Material item) { return values.contains(item); }
    @Override public NamespacedKey getKey() { return key; }
}
