/*
 * Shows eligible players a live view through a nearby Nether portal into the place it leads to.
 * Portals lit with fire by a player, and portals the player stands near, become requests in a
 * small FIFO queue. tick() works on one request at a time: it plans the destination through
 * NativePortalAccess, lets a PortalPreparation load the area over several ticks, then finds or
 * creates the counterpart and caches its surface in destinations under the source frame. update()
 * runs per player: it finds the nearest intact portal, and once a cached destination is loaded and
 * intact, it opens or refreshes a renderer window; otherwise it closes the window. Failed requests
 * are blocked for 600 ticks through retryAt.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.plugin.java.JavaPlugin;

final class NativeNetherViews implements Listener, AutoCloseable {

    private final JavaPlugin plugin;
    private final PortalView renderer;
    private final DestinationChunks chunks;
    private final NativePortalAccess access;

    /**
     * Cached result of a portal lookup for one player. It is reused until tick `until`, and only
     * while the player stays in the same world and block.
     */
    private record Search(long until, UUID world, BlockPosition position, NetherSurface surface) {}

    private record Request(NetherSurface surface, UUID actor) {}

    /**
     * `started` is the tick the job began. tick() uses it to abandon the job once 1200 ticks have
     * passed.
     */
    private record Job(Request request, NativePortalAccess.Plan plan, PortalPreparation preparation, long started) {}

    private final Map<UUID, Search> searches = new HashMap<>();
    private final Map<UUID, PortalView.Window> views = new HashMap<>();
    /**
     * The three linked maps keep insertion order, so the queue is served oldest first and the size
     * caps evict the oldest entry.
     */
    private final Map<ViewFrame, NetherSurface> destinations = new LinkedHashMap<>();
    private final Map<ViewFrame, Request> queue = new LinkedHashMap<>();
    private final Map<ViewFrame, Long> retryAt = new LinkedHashMap<>();
    /**
     * The single request in progress; at most one destination is prepared at a time.
     */
    private Job job;
    private long tick;
    private boolean warned;
    /**
     * Set by warn() on a reflective failure and never reset here. It makes eligible() refuse every
     * player and stops tick() from starting jobs.
     */
    private boolean unavailable;
	private final API core;

    NativeNetherViews(JavaPlugin plugin, API core, DestinationChunks chunks, PortalView renderer) {
        this.renderer = renderer;
        this.plugin = plugin;
	    this.core = core;
        this.chunks = chunks;
        access = new NativePortalAccess(core.compat().world());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void created(PortalCreateEvent event) {
        // Every portal creation event that reaches this handler, whatever its reason, drops all
        // cached destinations and searches, so existing pairings are resolved again.
        destinations.clear();
        searches.clear();
        if (event.getReason() != PortalCreateEvent.CreateReason.FIRE
                || !(event.getEntity() instanceof Player actor)) return;
        Location location = event.getBlocks().stream()
                .filter(block -> block.getType() == Material.NETHER_PORTAL)
                .map(BlockState::getLocation).findFirst().orElse(null);
        if (location == null) return;
        // The detection runs in a scheduled task, which checks again for cancellation and
        // eligibility before building the surface from the first portal block.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (event.isCancelled() || !eligible(actor)) return;
            NetherSurface surface = NetherSurface.detect(location.getWorld(),
                    new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
            if (surface != null) request(surface, actor);
        });
    }

    private boolean eligible(Player player) {
        return !unavailable
                && plugin.getConfig().getBoolean("nether-portals.enabled", true)
                && player.isOnline()
                && !player.isDead()
                && player.getGameMode() != GameMode.SPECTATOR
                && player.hasPermission("vystormportals.use")
                && player.hasPermission("vystormportals.nether-view");
    }

    private void request(NetherSurface source, Player actor) {
        // The request is ignored if the frame is already resolved, already queued or being
        // prepared, is still inside its retry delay, or the queue already holds 16 requests.
        if (destinations.containsKey(source.frame()) || queue.containsKey(source.frame())
                || job != null && job.request.surface.frame().equals(source.frame())
                || tick < retryAt.getOrDefault(source.frame(), 0L) || queue.size() >= 16) return;
        queue.put(source.frame(), new Request(source, actor.getUniqueId()));
    }

    /**
     * Finishing or advancing the current job comes first, so that a job finished this tick lets
     * the next queued request start in the same call.
     */
    void tick(long tick) {
        this.tick = tick;
        if (job != null) {
            Player actor = plugin.getServer().getPlayer(job.request.actor);
            World origin = plugin.getServer().getWorld(job.request.surface.frame().world());
            // The job is abandoned and the frame put on retry if the player leaves or becomes
            // ineligible, the source world or portal is gone, 1200 ticks have passed, or
            // preparation reports failure.
            if (actor == null || !eligible(actor) || origin == null
                    || !job.request.surface.intact(origin) || tick - job.started > 1200L
                    || job.preparation.failed()) {
                finish(null);
            } else {
                job.preparation.tick();
                if (job.preparation.ready()) {
                    try {
                        BlockPosition position = access.resolve(job.plan, job.request.surface, actor,
                                plugin.getConfig().getBoolean("nether-portals.prepare-counterpart", true),
                                PortalSwitches.on(plugin.getConfig(), "nether-portals.match-size"),
                                plugin.getLogger());
                        // A null position from resolve() means no portal was found or placed;
                        // finish(null) turns that into a retry delay.
                        finish(position == null ? null : NetherSurface.detect(job.plan.world(), position));
                    } catch (ReflectiveOperationException | RuntimeException failure) {
                        warn(failure);
                        finish(null);
                    }
                }
            }
        }
        if (job == null && !queue.isEmpty() && !unavailable) {
            Request request = queue.values().iterator().next();
            queue.remove(request.surface.frame());
            Player actor = plugin.getServer().getPlayer(request.actor);
            World origin = plugin.getServer().getWorld(request.surface.frame().world());
            // A stale request is dropped without a retry delay, so the next update() or portal
            // creation can queue it again.
            if (actor == null || !eligible(actor) || origin == null
                    || !request.surface.intact(origin)) return;
            // Overworld and other non-Nether worlds map to the Nether, and the Nether maps to
            // NORMAL. The End is rejected on the next line, before any target is chosen.
            World.Environment type = origin.getEnvironment() == World.Environment.NETHER
                    ? World.Environment.NORMAL : World.Environment.NETHER;
            if (origin.getEnvironment() == World.Environment.THE_END) return;
            // A configured link is read only when the use-world-links switch is on, from a key
            // such as "world-links.<origin uid>.nether".
            World target = NativeWorlds.destination(origin, type, plugin.getServer().getWorlds(),
                    !PortalSwitches.on(plugin.getConfig(), "use-world-links") ? null
                            : plugin.getConfig().getString("world-links." + origin.getUID()
                                    + "." + (type == World.Environment.NETHER ? "nether" : "overworld")));
            if (target == null) {
                retry(request.surface.frame());
                return;
            }
            Point3 p = request.surface.frame().origin();
            try {
                NativePortalAccess.Plan plan = access.plan(origin, target,
                        new Location(origin, p.x(), p.y(), p.z()));
	           // The extra margin grows with the entrance only when counterparts are both created
	           // and size-matched. For example, width 5 gives max(4, 6) = 6, and any other case
	           // gives 4.
	           int	margin = plugin.getConfig().getBoolean("nether-portals.prepare-counterpart", true) && PortalSwitches.on(plugin.getConfig(), "nether-portals.match-size")? Math.max(4, request.surface.width() + 1) : 4;
                // With a search radius of 16, a create radius of 16 and a margin of 6, preparation
                // covers max(16, 22) = 22.
                int radius = Math.max(plan.searchRadius(), plan.createRadius() + margin);
	            job = new Job(request, plan, new PortalPreparation(plugin, core.compat().platform(), target, plan.x(), plan.z(), radius, chunks), tick);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                warn(failure);
                retry(request.surface.frame());
            }
        }
    }

    /**
     * Once 256 frames are held, the oldest is evicted. The frame is then refused by request()
     * until 600 ticks from now.
     */
    private void retry(ViewFrame frame) {
        if (retryAt.size() >= 256) retryAt.remove(retryAt.keySet().iterator().next());
        retryAt.put(frame, tick + 600L);
    }

    /**
     * The job is cleared before its preparation is closed, so tick() can start a new request in
     * the same call. A found destination is cached, evicting the oldest at 256 entries.
     */
    private void finish(NetherSurface destination) {
        Job finished = job;
        job = null;
        finished.preparation.close();
        if (destination == null) {
            retry(finished.request.surface.frame());
            return;
        }
        if (destinations.size() >= 256) destinations.remove(destinations.keySet().iterator().next());
        destinations.put(finished.request.surface.frame(), destination);
        chunks.touch(destination.frame(), tick);
    }

    /**
     * Only the first failure is logged. Reflective failures also switch the feature off through
     * `unavailable`.
     */
    private void warn(Exception failure) {
        if (failure instanceof ReflectiveOperationException) unavailable = true;
        if (!warned) {
            warned = true;
            plugin.getLogger().warning("Native Nether preview unavailable: " + failure
                    + "; vanilla portals remain active.");
        }
    }

    /**
     * Returns false when the player is ineligible or no intact portal is near. Otherwise it
     * returns true, even when nothing is drawn this tick.
     */
    boolean update(Player player, long tick) {
        UUID id = player.getUniqueId();
        if (!eligible(player)) {
            close(id);
            return false;
        }
        Search search = searches.get(id);
        // The 5-block portal search is redone when the cache has expired (20 ticks), the world
        // changed, or the player moved into another block.
        if (search == null || tick >= search.until
                || !search.world.equals(player.getWorld().getUID())
                || !search.position.equals(BlockPosition.containing(
                        NetherSurface.point(player.getLocation())))) {
            search = new Search(tick + 20L, player.getWorld().getUID(),
                    BlockPosition.containing(NetherSurface.point(player.getLocation())),
                    NetherSurface.find(player.getLocation(), 5));
            searches.put(id, search);
        }
        NetherSurface source = search.surface;
        if (source == null || !source.intact(player.getWorld())) {
            stop(id);
            return false;
        }
        Point3 eye = NetherSurface.point(player.getEyeLocation());
        // 144 is 12 blocks squared. The view also closes while the eye is within 0.05 of the
        // portal plane, where local z has no clear side.
        if (eye.distanceSquared(source.frame().origin()) > 144.0
                || Math.abs(source.frame().local(eye).z()) < 0.05) {
            stop(id);
            return true;
        }
        NetherSurface target = destinations.get(source.frame());
        if (target == null) {
            request(source, player);
            stop(id);
            return true;
        }
        World targetWorld = plugin.getServer().getWorld(target.frame().world());
        chunks.touch(target.frame(), tick);
        // While any destination cell is in an unloaded chunk, the window stays closed, but the
        // cached destination is kept.
        if (targetWorld != null && target.cells().stream().anyMatch(p ->
                !targetWorld.isChunkLoaded(p.x() >> 4, p.z() >> 4))) {
            stop(id);
            return true;
        }
        // A missing world or broken destination portal removes the cache entry and queues a new
        // request.
        if (targetWorld == null || !target.intact(targetWorld)) {
            destinations.remove(source.frame());
            request(source, player);
            stop(id);
            return true;
        }
        // A negative local z puts the viewer behind the portal plane, so both frames are turned
        // half around to render from that side.
        boolean reversed = source.frame().local(eye).z() < 0.0;
        ViewFrame entry = reversed ? reverse(source.frame()) : source.frame();
        ViewFrame exit = reversed ? reverse(target.frame()) : target.frame();
        PortalView.Window view = views.get(id);
        if (view == null || view.isClosed()) {
            try {
                view = renderer.window(player, Material.BLACK_CONCRETE);
            } catch (IllegalStateException busy) {
                return true;
            }
            views.put(id, view);
        }
        view.upright(entry, exit, eye, source.cells(), tick);
        return true;
    }

    /**
     * Same origin and size with two more quarter turns, which faces the frame the opposite way.
     */
    private static ViewFrame reverse(ViewFrame frame) {
        return new ViewFrame(frame.world(), frame.origin(), frame.quarterTurns() + 2,
                frame.halfWidth(), frame.height());
    }

    boolean covers(UUID player, BlockPosition position) {
        PortalView.Window view = views.get(player);
        return view != null && view.covers(position);
    }

    private void stop(UUID player) {
        PortalView.Window view = views.remove(player);
        if (view != null) view.close();
    }

    /**
     * Unlike stop(), this also drops the cached search, so the player's next update() searches
     * afresh.
     */
    void close(UUID player) {
        stop(player);
        searches.remove(player);
    }

    @Override
    public void close() {
        if (job != null) {
            job.preparation.close();
            job = null;
        }
        // Iterates over a copy because stop() removes entries from views.
        for (UUID player : List.copyOf(views.keySet())) stop(player);
        searches.clear();
        destinations.clear();
        queue.clear();
        retryAt.clear();
    }
}
