/*
 * Chooses the world that a portal in a source world leads to for a wanted environment. It tries an
 * exact configured name first, then the source's base name plus a dimension suffix, then the
 * vanilla dimension key, and returns null when nothing matches.
 */
package at.pelnolin.vystormportals;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.World;

final class NativeWorlds {
    private NativeWorlds() {}

    static World destination(World source, World.Environment wanted, List<World> worlds, String configured) {
        // A non-blank configured name decides the result alone: if no world has that name with the
        // wanted environment, null comes back without trying the fallbacks.
        if (configured != null && !configured.isBlank())
            return worlds.stream().filter(world -> world.getName().equals(configured)
                    && world.getEnvironment() == wanted).findFirst().orElse(null);
        // For example, source "survival_nether" wanting OVERWORLD strips to "survival" with an
        // empty suffix, so the result is "survival".
        String conventionalBase = source.getName().replaceFirst("_(nether|the_end)$", "");
        String suffix = switch (wanted) { case NETHER -> "_nether"; case THE_END -> "_the_end"; default -> ""; };
        String conventional = conventionalBase + suffix;
        for (World world : worlds)
            if (world.getEnvironment() == wanted && world.getName().equals(conventional)) return world;
        // Fall back to the vanilla dimension keys only when the source itself has one of them.
        List<NamespacedKey> vanilla = List.of(NamespacedKey.minecraft("overworld"),
                NamespacedKey.minecraft("the_nether"), NamespacedKey.minecraft("the_end"));
        String key = switch (wanted) {
            case NETHER -> "the_nether";
            case THE_END -> "the_end";
            default -> "overworld";
        };
        if (vanilla.contains(source.getKey())) for (World world : worlds)
            if (world.getEnvironment() == wanted && NamespacedKey.minecraft(key).equals(world.getKey()))
                return world;
        return null;
    }
}
