// Replacement of Vystorm Core for the console server: a flag that areas may deny (allowed everywhere else).
package Vystorm.vystorm_core.region;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class AreaFlag {
    /** WORLD flags are judged by place only, PLAYER flags for a player at a place. */
    public enum Kind { WORLD, PLAYER }

    private final AreaFlags registry;
    final String id;
    final Kind kind;
    final Plugin owner;
    volatile String label, description;

    AreaFlag(AreaFlags registry, Plugin owner, String id, Kind kind) {
        this.registry = registry;
        this.owner = owner;
        this.id = id;
        this.kind = kind;
    }

    public boolean allowed(Location at) { return registry.allowed(id, at); }

    public boolean allowed(Player player, Location at) { return registry.allowed(id, at); }

    /** Like allowed, and tells the player when denied. */
    public boolean allowedOrTell(Player player, Location at) {
        if (allowed(player, at)) return true;
        if (player != null) player.sendMessage("Not allowed here: " + registry.text(player, label == null ? id : label));
        return false;
    }
}
