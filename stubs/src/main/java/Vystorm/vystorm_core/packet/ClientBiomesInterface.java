// Replacement of Vystorm Core for the console server: biomes projected to one client, per plug-in and player.
package Vystorm.vystorm_core.packet;

import Vystorm.vystorm_core.visual.BlockPosition;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ClientBiomesInterface {
    private final Map<UUID, Map<String, Map<BlockPosition, NamespacedKey>>> shown = new ConcurrentHashMap<>();

    /** Replaces this plug-in's projection for the player; keys are quart origins (multiples of 4). */
    public void project(Plugin owner, Player player, Map<BlockPosition, NamespacedKey> biomes) {
        shown.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>())
                .put(owner.getName(), new LinkedHashMap<>(biomes));
    }

    public void clearProjection(Plugin owner, Player player) {
        Map<String, Map<BlockPosition, NamespacedKey>> mine = shown.get(player.getUniqueId());
        if (mine != null) mine.remove(owner.getName());
    }

    /** Projections shown to the player, by plug-in name. */
    public Map<String, Map<BlockPosition, NamespacedKey>> of(UUID player) {
        return shown.getOrDefault(player, Map.of());
    }

    public void forget(UUID player) { shown.remove(player); }
}
