/*
 * Sets each world's portal delay game rules, as listed by PortalApi.INSTANCE.delays(), to zero and
 * remembers their former non-zero values. apply runs for each world load; restore puts the old
 * values back on unload, when the predicate turns a world off, or for every remembered world in
 * close.
 */
package at.pelnolin.vystormportals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * Sets the portal delay game rules to zero per world. Non-zero values are recorded
 * and restored when the world unloads or this plugin shuts down.
 */
final class InstantPortalTravel implements Listener, AutoCloseable {
    private final Map<World, Map<GameRule<Integer>, Integer>> previous = new HashMap<>();
    private final Predicate<World> enabled;

    InstantPortalTravel() {
        this(world -> true);
    }

    /** @param enabled per-world control for intentionally longer portal travel. */
    InstantPortalTravel(Predicate<World> enabled) {
        this.enabled = enabled;
    }

    void apply(World world) {
        if (!enabled.test(world)) {
            restore(world);
            return;
        }
        // A world already handled is left alone so its recorded values are not replaced by the
        // zeros set earlier.
        if (previous.containsKey(world)) return;
        Map<GameRule<Integer>, Integer> values = new HashMap<>();
        for (GameRule<Integer> rule : PortalApi.INSTANCE.delays()) {
            Integer old = world.getGameRuleValue(rule);
            if (old != null && old != 0 && world.setGameRule(rule, 0)) {
                values.put(rule, old);
            }
        }
        // The map is stored even when empty to mark the world as handled.
        previous.put(world, values);
    }

    @EventHandler
    public void loaded(WorldLoadEvent event) {
        apply(event.getWorld());
    }

    /**
     * MONITOR with ignoreCancelled means values are put back only for an unload that actually
     * happens.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void unloaded(WorldUnloadEvent e) { restore(e.getWorld()); }

    private void restore(World world) {
        Map<GameRule<Integer>, Integer> values = previous.remove(world);
        if (values != null) {
            values.forEach((rule, old) -> {
                // A rule changed away from zero since then is left as it is.
                if (Objects.equals(world.getGameRuleValue(rule), 0)) {
                    world.setGameRule(rule, old);
                }
            });
        }
    }

    @Override
    public void close() {
        // restore removes entries from the map, so iterating a copy of the keys is required.
        for (World world : List.copyOf(previous.keySet())) {
            restore(world);
        }
    }
}
