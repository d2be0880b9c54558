/*
 * Keeps the 3x3 chunk block around a view origin loaded for as long as callers keep touching it.
 * Each new chunk is requested asynchronously. The completion hands off to a scheduler task, which
 * checks that the request is still current and then takes a reference-counted plugin ticket
 * through hold. The expire method drops entries that have not been touched for longer than
 * ACTIVE_TTL and releases their tickets. A world unload, or close, drops the tracking state and
 * removes tickets directly, whatever their counts.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/** Owns short expiring destination-chunk leases while a portal has observers. */
final class DestinationChunks implements AutoCloseable, Listener {
    /**
     * An entry survives expire while tick - lastUse is at most 200, so with lastUse 1000 it is
     * released at tick 1201.
     */
    private static final long ACTIVE_TTL = 200L;
    /**
     * A failed entry is requested again only once tick - requested reaches 200.
     */
    private static final long RETRY_TTL = 200L;
    /**
     * Eight full 3x3 blocks (8 × 9 = 72); the cap stops new keys, but existing ones are still
     * refreshed.
     */
    private static final int MAX_TARGETS = 72;

    private record Key(UUID world, int x, int z) {}
    private static final class Entry {
        /**
         * The requested field is fixed at creation and times retries; ticket becomes true only
         * after hold succeeds for this exact entry.
         */
        long lastUse; final long requested; final boolean generate; boolean ticket; boolean failed;
        Entry(long tick, boolean generate) { lastUse = tick; requested = tick; this.generate = generate; }
    }

    private final Plugin plugin; private final PlatformCompatInterface platform;
    private final Map<Key, Entry> entries = new HashMap<>();
    // Concurrent portal sources share one reference-counted Bukkit plugin
    // ticket per destination chunk; observer expiry must not strand another
    // active source. This ledger is touched only on the server thread.
    private final Map<Key, Integer> leases = new HashMap<>();
    private volatile boolean closed;

    DestinationChunks(Plugin plugin, PlatformCompatInterface platform) {
        this.plugin = plugin; this.platform = platform;
    }

    void touch(ViewFrame frame, long tick) { touch(frame.world(), frame.origin(), tick, false); }

    void touch(UUID worldId, Point3 origin, long tick, boolean generate) {
        if (closed) return;
        World world = plugin.getServer().getWorld(worldId); if (world == null) return;
        // Flooring before the shift keeps negative coordinates right: x -0.5 floors to -1 and
        // gives chunk -1, where a plain cast would give chunk 0.
        int cx = (int) Math.floor(origin.x()) >> 4, cz = (int) Math.floor(origin.z()) >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            Key key = new Key(worldId, cx + dx, cz + dz);
            Entry prior = entries.get(key);
            if (prior != null) {
                prior.lastUse = tick;
                // Skips a new request unless the entry failed at least RETRY_TTL ago, or
                // generation is now wanted for an entry that neither asked for it nor holds a
                // ticket. Example: failed at tick 100, touched at 250 is skipped, touched at 300
                // is requested again.
                if ((!prior.failed || tick - prior.requested < RETRY_TTL)
                    && (!generate || prior.generate || prior.ticket)) continue;
            }
            if (prior == null && entries.size() >= MAX_TARGETS) continue;
            Entry entry = new Entry(tick, generate);
            // Replacing the entry makes any older pending callback fail its identity check, so
            // only the latest request can take a ticket.
            entries.put(key, entry);
            platform.getChunkAtAsync(world, key.x, key.z, generate).whenComplete((chunk, error) -> {
                // Returning here avoids scheduling work for a plugin that is closed or disabled;
                // map changes and ticket calls wait for the scheduled task.
                if (closed || !plugin.isEnabled()) return;
                try {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // Drops completions for entries that were expired, replaced or cleared
                        // while the load was pending.
                        if (closed || !plugin.isEnabled() || entries.get(key) != entry) return;
                        // The identity check rejects a world that was unloaded and reloaded under
                        // the same UID while the load was pending.
                        if (error != null || chunk == null || plugin.getServer().getWorld(worldId) != world || !world.isChunkLoaded(key.x, key.z)) {
                            entry.failed = true;
                            return;
                        }
                        hold(world, key.x, key.z); entry.ticket = true;
                    });
                } catch (IllegalPluginAccessException ignored) { /* owning plugin is closing */ }
            });
        }
    }

    void expire(long tick) {
        // The snapshot lets entries be removed inside the loop.
        for (Map.Entry<Key, Entry> item : List.copyOf(entries.entrySet()))
            if (tick - item.getValue().lastUse > ACTIVE_TTL) { release(item.getKey(), item.getValue()); entries.remove(item.getKey()); }
    }

    private void release(Key key, Entry entry) {
        if (!entry.ticket) return;
        World world = plugin.getServer().getWorld(key.world);
        if (world != null) release(world, key.x, key.z);
    }

    void hold(World world, int x, int z) {
        Key key = new Key(world.getUID(), x, z);
        // Only the first holder adds the Bukkit ticket; later holders just raise the count, so
        // concurrent sources share one ticket.
        if (!leases.containsKey(key)) world.addPluginChunkTicket(x, z, plugin);
        leases.merge(key, 1, Integer::sum);
    }

    void release(World world, int x, int z) {
        Key key = new Key(world.getUID(), x, z);
        Integer count = leases.get(key); if (count == null) return;
        // The ticket is removed only when the last holder releases it; a key with no count is
        // ignored.
        if (count > 1) { leases.put(key, count - 1); return; }
        leases.remove(key); world.removePluginChunkTicket(x, z, plugin);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void unloaded(WorldUnloadEvent event) {
        World world = event.getWorld();
        // Both maps are purged for the unloading world, and its tickets are removed regardless of
        // their counts.
        entries.keySet().removeIf(key -> key.world.equals(world.getUID()));
        for (Key key : List.copyOf(leases.keySet())) {
            if (key.world.equals(world.getUID())) { leases.remove(key); world.removePluginChunkTicket(key.x, key.z, plugin); }
        }
    }

    @Override public void close() {
        // Setting closed first makes later touch calls and pending callbacks return early.
        closed = true; entries.clear();
        // All per-portal references are released before the lease ledger clears.
        for (Key key : List.copyOf(leases.keySet())) {
            World world = plugin.getServer().getWorld(key.world);
            if (world != null) world.removePluginChunkTicket(key.x, key.z, plugin);
        }
        leases.clear();
    }
}
