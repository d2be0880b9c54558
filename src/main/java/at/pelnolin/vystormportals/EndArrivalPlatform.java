/*
 * Builds the End arrival platform in advance through server internals reached by reflection. This
 * happens once per world, and only when the 5x5x4 box at x 98..102, y 48..51, z -2..2 is loaded
 * and all air. It calls a static four-parameter createEndPlatform on EndPlatformFeature, or a
 * static two-parameter makeObsidianPlatform on the level class when that feature class is absent.
 * Any failure logs one warning and disables preparation for every world.
 */
package at.pelnolin.vystormportals;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Builds the vanilla End arrival platform ahead of time when its area is still empty. */
final class EndArrivalPlatform {
    private final JavaPlugin plugin;
    /**
     * The UIDs of worlds that have already had one attempt, successful or not.
     */
    private final Set<UUID> attempted = new HashSet<>();
    /**
     * Once set, prepare returns immediately for any world.
     */
    private boolean unavailable;

    EndArrivalPlatform(JavaPlugin plugin) { this.plugin = plugin; }

    void prepare(World world, Player actor) {
        if (!plugin.getConfig().getBoolean("end-portals.prepare-arrival-platform", true)
            || unavailable || attempted.contains(world.getUID()) || !emptyAndLoaded(world)) return;
        // Recorded before the reflective calls, so a world that fails is not tried again.
        attempted.add(world.getUID());
        try {
            Object level = world.getClass().getMethod("getHandle").invoke(world);
            ClassLoader loader = level.getClass().getClassLoader();
            Object pos = Class.forName("net.minecraft.core.BlockPos", true, loader)
                .getConstructor(int.class, int.class, int.class).newInstance(100, 49, 0);
            Object entity = actor.getClass().getMethod("getHandle").invoke(actor);
            Class<?> feature;
            try {
                feature = Class.forName("net.minecraft.world.level.levelgen.feature.EndPlatformFeature", true, loader);
            } catch (ClassNotFoundException olderPaper) {
                // Older servers expose the platform helper statically on ServerLevel.
                legacyPlatformMethod(level.getClass()).invoke(null, level, entity);
                return;
            }
            for (Method method : feature.getMethods()) {
                // Missing or incompatible helpers degrade to vanilla arrival with one warning.
                if (method.getName().equals("createEndPlatform") && method.getParameterCount() == 4) {
                    // The first public method named createEndPlatform that takes four parameters
                    // is used.
                    method.invoke(null, level, pos, false, entity);
                    return;
                }
            }
            // When no helper matches, the code falls into the same catch as any other failure.
            throw new NoSuchMethodException("Paper EndPlatformFeature.createEndPlatform");
        } catch (ReflectiveOperationException | RuntimeException failure) {
            unavailable = true;
            plugin.getLogger().warning("End arrival preview preparation unavailable; vanilla arrival retained: " + failure);
        }
    }

    static Method legacyPlatformMethod(Class<?> level) throws NoSuchMethodException {
        for (Method method : level.getMethods()) {
            if (method.getName().equals("makeObsidianPlatform") && method.getParameterCount() == 2
                && Modifier.isStatic(method.getModifiers())) return method;
        }
        throw new NoSuchMethodException("Paper ServerLevel.makeObsidianPlatform with entity");
    }

    static boolean emptyAndLoaded(World world) {
        // The height limits guarantee that y 48..51 lies inside the world: minimum height at most
        // 48, maximum above 51.
        if (world.getEnvironment() != World.Environment.THE_END || world.getMinHeight() > 48 || world.getMaxHeight() <= 51) return false;
        for (int x = 98; x <= 102; x++) for (int z = -2; z <= 2; z++) {
            // The box spans chunk x 6 and chunk z -1 and 0, and these are checked before each
            // getBlockAt so no block is read from an unloaded chunk.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
            for (int y = 48; y <= 51; y++) {
                Material type = world.getBlockAt(x, y, z).getType();
                if (type != Material.AIR && type != Material.CAVE_AIR && type != Material.VOID_AIR) return false;
            }
        }
        return true;
    }
}
