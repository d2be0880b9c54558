package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * The visible surface of a floor or ceiling portal.
 *
 * <p>Each cell of the hole gets a non-persistent {@link BlockDisplay} of a nether portal block,
 * laid flat at the feet plane.
 */
final class FlatSurfaces {

    static final String TAG = "vystormportals.surface";

    private final Plugin plugin;
    /**
     * Displays are kept per portal id. A list may hold fewer displays than the hole has cells,
     * because cells in unloaded chunks are skipped.
     */
    private final Map<String, List<BlockDisplay>> shown = new HashMap<>();

    /** Portals whose displays did not survive spawning, mapped to the time until which no retry is made. */
    private final Map<String, Long> refused = new HashMap<>();

    FlatSurfaces(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Show or hide the surface for one portal; does nothing if it is already in the wanted state. */
    void sync(Portal portal, boolean visible) {
        List<BlockDisplay> mine = shown.get(portal.id());
        World world = plugin.getServer().getWorld(portal.frame().world());
        if (!visible || world == null) {
            remove(portal.id());
            return;
        }
        FlatPortals.Hole hole = FlatPortals.Hole.of(portal.frame());
        // Only cells in loaded chunks get a display; the surface is rebuilt when that count changes.
        long loaded = hole.cells().stream().filter(c -> world.isChunkLoaded(c.x() >> 4, c.z() >> 4)).count();
        // Only the count and validity are compared, not which cells the displays sit on.
        if (mine != null && mine.size() == loaded && mine.stream().allMatch(Entity::isValid)) {
            return;
        }
        // While a refusal is pending, any existing displays are left as they are rather than
        // respawned.
        if (refused.getOrDefault(portal.id(), 0L) > System.currentTimeMillis()) {
            return;
        }
        // The old displays are removed before spawning, so a portal never has two sets of
        // displays.
        remove(portal.id());

        List<BlockDisplay> created = new ArrayList<>();
        // One BlockData instance is shared by every display of this surface.
        BlockData data = Material.NETHER_PORTAL.createBlockData();
        if (data instanceof Orientable o) {
            o.setAxis(Axis.X);
        }
        for (BlockPosition cell : hole.cells()) {
            if (!world.isChunkLoaded(cell.x() >> 4, cell.z() >> 4)) {
                continue;
            }
            Location at = new Location(world, cell.x(), cell.y() + FlatPortals.PLANE, cell.z());
            BlockDisplay display = world.spawn(at, BlockDisplay.class, d -> {
                d.setPersistent(false);
                d.addScoreboardTag(TAG);
                d.setBlock(data);
                d.setBrightness(new Display.Brightness(15, 15));
                // Rotate the block a quarter turn about the X axis so it lies flat.
                d.setTransformation(new Transformation(
                    new Vector3f(0f, 0.5f, 0f),
                    new AxisAngle4f((float) Math.toRadians(90d), 1f, 0f, 0f),
                    new Vector3f(1f, 1f, 1f),
                    new AxisAngle4f()));
            });
            created.add(display);
        }
        // The list is stored even when some displays are invalid, so the next sync sees a mismatch
        // and remove can still clear them.
        shown.put(portal.id(), created);
        // If any display is already gone, don't try again for a minute.
        if (created.stream().anyMatch(d -> !d.isValid())) {
            refused.put(portal.id(), System.currentTimeMillis() + 60_000L);
        }
    }

    boolean showing(String id) {
        return shown.containsKey(id);
    }

    void remove(String id) {
        List<BlockDisplay> old = shown.remove(id);
        if (old != null) {
            old.forEach(Entity::remove);
        }
    }

    /** Remove the surfaces of all portals not in {@code keep}. */
    void retain(Set<String> keep) {
        // The keys are copied because remove changes the map while it is being iterated.
        for (String id : List.copyOf(shown.keySet())) {
            if (!keep.contains(id)) {
                remove(id);
            }
        }
    }

    /** Remove every surface. */
    void close() {
        for (String id : List.copyOf(shown.keySet())) {
            remove(id);
        }
    }
}
