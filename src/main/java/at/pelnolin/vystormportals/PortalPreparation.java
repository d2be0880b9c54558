/*
 * Prepares a square of chunks around a destination point by queuing their keys. On each tick it
 * takes a lease on chunks that are already loaded and starts async loads for the rest. Async
 * results come back to the main thread through the scheduler, which updates the running count and
 * the set of held keys. ready() is true once the queue is empty and no load is pending, and
 * close() releases the leases this instance took.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/** Loads and holds the chunks around a destination point, with at most four async loads in flight. */
final class PortalPreparation implements AutoCloseable {
  record ChunkKey(int x, int z) {}
  private final Plugin plugin;
  private final World world;
  private final PlatformCompatInterface platform;
  private final DestinationChunks leases;
  private final ArrayDeque<ChunkKey> queue;
  private final Set<ChunkKey> tickets = new HashSet<>();
  private int running;
  private boolean closed;
  private boolean failed;

  PortalPreparation(Plugin plugin, PlatformCompatInterface platform, World world, int x, int z, int radius,
                    DestinationChunks leases) {
    this.plugin = plugin; this.platform = platform; this.world = world; this.leases = leases;
    queue = new ArrayDeque<>(area(x, z, radius));
  }

  static List<ChunkKey> area(int x, int z, int radius) {
    if (radius < 0 || radius > 128) throw new IllegalArgumentException("Preparation radius out of bounds");
    ArrayList<ChunkKey> result = new ArrayList<>();
    // Arithmetic shifts floor negative coordinates and add a one-chunk margin on each side; for
    // example x=0, radius=16 gives cx from (-16>>4)-1=-2 to (16>>4)+1=2, five columns.
    for (int cx = ((x - radius) >> 4) - 1; cx <= ((x + radius) >> 4) + 1; cx++)
      for (int cz = ((z - radius) >> 4) - 1; cz <= ((z + radius) >> 4) + 1; cz++) result.add(new ChunkKey(cx, cz));
    if (result.size() > 400) throw new IllegalArgumentException("Preparation chunk budget exceeded");
    return List.copyOf(result);
  }

  void tick() {
    if (closed || failed) return;
    // Compares world identity, so a world that was unloaded or replaced since construction fails
    // the preparation instead of loading chunks into a stale object.
    if (plugin.getServer().getWorld(world.getUID()) != world) { failed = true; return; }
    while (!queue.isEmpty()) {
      ChunkKey key = queue.peekFirst();
      if (world.isChunkLoaded(key.x, key.z)) { queue.removeFirst(); leases.hold(world, key.x, key.z); tickets.add(key); continue; }
      // The key is only peeked until a slot is free, so it stays at the front for a later tick.
      if (running >= 4) return;
      queue.removeFirst(); running++;
      try { platform.getChunkAtAsync(world, key.x, key.z, true).whenComplete((chunk, error) -> {
        if (!plugin.isEnabled()) return;
        try { plugin.getServer().getScheduler().runTask(plugin, () -> {
          if (closed) return; running--;
          // The chunk must still be loaded when the task runs, because the lease is taken only
          // now.
          if (error != null || chunk == null || plugin.getServer().getWorld(world.getUID()) != world || !world.isChunkLoaded(key.x, key.z))
            { failed = true; return; }
          leases.hold(world, key.x, key.z); tickets.add(key);
        }); } catch (IllegalPluginAccessException ignored) { }
      }); } catch (RuntimeException failure) { running--; failed = true; return; }
    }
  }

  boolean ready() { return !closed && !failed && running == 0 && queue.isEmpty(); }
  boolean failed() { return failed; }
  @Override public void close() {
    closed = true; queue.clear();
    // Releases only keys recorded in tickets, so chunks still in the queue or still loading are
    // not released.
    for (ChunkKey key : tickets) leases.release(world, key.x, key.z);
    tickets.clear();
  }
}
