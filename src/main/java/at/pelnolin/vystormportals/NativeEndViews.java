/*
 * Renders, for each player, a view of the other dimension through the horizontal End portal
 * surface they stand near. update runs each tick: it checks config and permissions, and reuses a
 * nearest-surface search for 20 ticks. It then confirms the surface is still whole and the eye is
 * above and close to it, resolves a destination, keeps its chunks touched, and opens or reuses a
 * PortalView window. Both the views and searches maps are keyed by player id; stopView drops only
 * the window, while close also forgets the cached search. detect flood-fills portal blocks into a
 * Surface whose frame bounds the cells.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.HorizontalFrame;
import Vystorm.vystorm_core.visual.Point3;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Shows the destination through a nearby End portal surface. */
final class NativeEndViews implements AutoCloseable {
	private final JavaPlugin plugin;
	private final PortalView renderer;
	private final DestinationChunks chunks;
	private final EndArrivalPlatform platform;

	record Surface(HorizontalFrame frame, Set<BlockPosition> cells) {
	}

	private record Search(long expires, Surface surface) {
	}

	private final Map<UUID, PortalView.Window> views = new HashMap<>();
	/**
	 * Last surface search per player with its expiry tick; a null surface is cached too, so a
	 * player far from any portal is searched only every 20 ticks.
	 */
	private final Map<UUID, Search> searches = new HashMap<>();
	private final API core;

	NativeEndViews(JavaPlugin plugin, API core, DestinationChunks chunks,
			PortalView renderer) {
		this.renderer = renderer;
		this.core = core;
		this.plugin = plugin;
		this.chunks = chunks;
		platform = new EndArrivalPlatform(plugin);
	}

	boolean update(Player player, long tick) {
		UUID id = player.getUniqueId();
		if (!plugin.getConfig().getBoolean("end-portals.enabled", true)
				|| !player.hasPermission("vystormportals.use")
				|| !player.hasPermission("vystormportals.end-view")
				|| player.isDead()
				|| player.getWorld().getEnvironment() == World.Environment.THE_END
						&& !plugin.getConfig().getBoolean(
								"end-portals.return-view", true)) {
			// Failing any gate closes the window and also discards the cached search.
			close(id);
			return false;
		}
		Search cached = searches.get(id);
		if (cached == null || tick >= cached.expires) {
			cached = new Search(tick + 20L, find(player));
			searches.put(id, cached);
		}
		Surface surface = cached.surface;
		// A surface in another world, or with any cell no longer an End portal block, stops the
		// view but keeps the cached search until it expires.
		if (surface == null
				|| !surface.frame.world().equals(player.getWorld().getUID())
				|| !intact(player.getWorld(), surface)) {
			stopView(id);
			return false;
		}
		Point3 eye = point(player.getEyeLocation());
		// The eye must be above the surface plane and within 10 blocks (100 squared) of its
		// centre.
		if (eye.y() <= surface.frame.origin().y()
				|| eye.distanceSquared(surface.frame.origin()) > 100D) {
			stopView(id);
			return false;
		}
		Location destination = destination(player, tick);
		if (destination == null) {
			stopView(id);
			return false;
		}
		// The target plane sits 0.75 above the destination block, the same offset detect uses for
		// the surface, so both frames match in height.
		Point3 target = new Point3(destination.getX(),
				Math.floor(destination.getY()) + 0.75D,
				destination.getZ());
		chunks.touch(destination.getWorld().getUID(), target, tick,
				plugin.getConfig().getBoolean(
						"end-portals.generate-destination-chunks", true));
		// Only when looking into the End is the arrival platform prepared in the destination
		// world.
		if (player.getWorld().getEnvironment() != World.Environment.THE_END) {
			platform.prepare(destination.getWorld(), player);
		}
		HorizontalFrame targetFrame = new HorizontalFrame(
				destination.getWorld().getUID(), target,
				surface.frame.halfWidth(), surface.frame.halfDepth());

		PortalView.Window view = views.get(id);
		// If creating the window throws IllegalStateException, no entry is stored and the next
		// update tries again.
		if (view == null || view.isClosed()) {
			try {
				view = renderer.window(player, Material.BLACK_CONCRETE);
				views.put(id, view);
			} catch (IllegalStateException busy) {
				return false;
			}
		}
		// A failed render closes the window.
		if (!view.horizontal(surface.frame, targetFrame, eye, surface.cells,
				tick)) {
			stopView(id);
			return false;
		}
		return true;
	}

	private Location destination(Player player, long tick) {
		// From the End the respawn location is only resolved once the chunks
		// around it are loaded; otherwise the overworld spawn is used.
		if (player.getWorld().getEnvironment() == World.Environment.THE_END) {
			// The respawn(player, false) position only decides which chunks to touch and test;
			// until the 3 by 3 chunks around it are loaded, null is returned and the view pauses.
			Location raw = PortalApi.INSTANCE.respawn(player, false);
			if (raw != null && raw.getWorld() != null) {
				chunks.touch(raw.getWorld().getUID(), point(raw), tick,
						plugin.getConfig().getBoolean(
								"end-portals.generate-destination-chunks", true));
				int cx = raw.getBlockX() >> 4;
				int cz = raw.getBlockZ() >> 4;
				boolean ready = true;
				for (int x = -1; x <= 1; x++) {
					for (int z = -1; z <= 1; z++) {
						ready &= raw.getWorld().isChunkLoaded(cx + x, cz + z);
					}
				}
				if (!ready) {
					return null;
				}
				Location respawn = PortalApi.INSTANCE.respawn(player, true);
				if (respawn != null && respawn.getWorld() != null) {
					return respawn;
				}
			}
			// Reached when no respawn location exists or the resolved one has no world.
			World overworld = dimension(player.getWorld(),
					World.Environment.NORMAL, "overworld");
			return overworld == null ? null : overworld.getSpawnLocation();
		}
		World end = dimension(player.getWorld(), World.Environment.THE_END,
				"end");
		// Entering the End always targets the fixed point 100.5, 49, 0.5 in the resolved End
		// world.
		return end == null ? null : new Location(end, 100.5D, 49D, 0.5D);
	}

	/** Resolves the linked or default world for the given environment. */
	private World dimension(World source, World.Environment fallback,
			String key) {
		// The link name is read from world-links.<source uid>.<key> only when the use-world-links
		// switch is on; otherwise null is passed along with the fallback environment.
		return NativeWorlds.destination(source, fallback,
				plugin.getServer().getWorlds(),
				!PortalSwitches.on(plugin.getConfig(), "use-world-links")
						? null
						: plugin.getConfig().getString("world-links."
								+ source.getUID() + "." + key));
	}

	private static Point3 point(Location location) {
		return new Point3(location.getX(), location.getY(), location.getZ());
	}

	private static boolean loaded(World world, BlockPosition p) {
		// The y must lie inside the build range and the chunk must be loaded before the block is
		// read.
		return p.y() >= world.getMinHeight() && p.y() < world.getMaxHeight()
				&& world.isChunkLoaded(p.x() >> 4, p.z() >> 4);
	}

	private static boolean portal(World world, BlockPosition p) {
		return loaded(world, p) && world.getBlockAt(p.x(), p.y(), p.z())
				.getType() == Material.END_PORTAL;
	}

	private static boolean intact(World world, Surface surface) {
		for (BlockPosition p : surface.cells) {
			if (!portal(world, p)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scans 13 by 13 columns on 6 layers, from 4 below to 1 above the feet block, keeps the portal
	 * block whose centre is nearest the feet, then expands it to a whole surface.
	 */
	private static Surface find(Player player) {
		World world = player.getWorld();
		Location here = player.getLocation();
		BlockPosition nearest = null;
		double best = Double.MAX_VALUE;
		for (int x = -6; x <= 6; x++) {
			for (int z = -6; z <= 6; z++) {
				for (int y = -4; y <= 1; y++) {
					BlockPosition p = new BlockPosition(here.getBlockX() + x,
							here.getBlockY() + y, here.getBlockZ() + z);
					if (portal(world, p)) {
						double d = p.centre().distanceSquared(point(here));
						if (d < best) {
							best = d;
							nearest = p;
						}
					}
				}
			}
		}
		return nearest == null ? null : detect(world, nearest);
	}

	// Flood-fills the connected portal surface; gives up beyond 64 cells or
	// more than 8 blocks from the start.
	static Surface detect(World world, BlockPosition start) {
		// Breadth-first over the four horizontal neighbours on the start's layer; visited and
		// non-portal cells are skipped when dequeued, so duplicates in the queue are harmless.
		if (!portal(world, start)) {
			return null;
		}
		Set<BlockPosition> cells = new HashSet<>();
		ArrayDeque<BlockPosition> queue = new ArrayDeque<>();
		queue.add(start);
		int minX = start.x();
		int maxX = start.x();
		int minZ = start.z();
		int maxZ = start.z();
		while (!queue.isEmpty()) {
			BlockPosition p = queue.removeFirst();
			if (cells.contains(p) || !portal(world, p)) {
				continue;
			}
			// Finding a 65th connected cell, or one more than 8 blocks from the start on x or z,
			// fails the whole search rather than returning a partial surface.
			if (cells.size() >= 64
					|| Math.abs(p.x() - start.x()) > 8
					|| Math.abs(p.z() - start.z()) > 8) {
				return null;
			}
			cells.add(p);
			minX = Math.min(minX, p.x());
			maxX = Math.max(maxX, p.x());
			minZ = Math.min(minZ, p.z());
			maxZ = Math.max(maxZ, p.z());
			queue.add(new BlockPosition(p.x() + 1, p.y(), p.z()));
			queue.add(new BlockPosition(p.x() - 1, p.y(), p.z()));
			queue.add(new BlockPosition(p.x(), p.y(), p.z() + 1));
			queue.add(new BlockPosition(p.x(), p.y(), p.z() - 1));
		}
		// Centre and half sizes come from the bounding box: x from 10 to 12 gives centre 11.5 and
		// half width 1.5.
		Point3 centre = new Point3((minX + maxX + 1) / 2D, start.y() + 0.75D,
				(minZ + maxZ + 1) / 2D);
		return new Surface(new HorizontalFrame(world.getUID(), centre,
				(maxX - minX + 1) / 2D, (maxZ - minZ + 1) / 2D),
				Set.copyOf(cells));
	}

	boolean covers(UUID player, BlockPosition position) {
		PortalView.Window view = views.get(player);
		return view != null && view.covers(position);
	}

	private void stopView(UUID player) {
		PortalView.Window view = views.remove(player);
		if (view != null) {
			view.close();
		}
	}

	void close(UUID player) {
		stopView(player);
		searches.remove(player);
	}

	@Override
	public void close() {
		// Iterates a copy because stopView removes entries from views.
		for (UUID id : List.copyOf(views.keySet())) {
			stopView(id);
		}
		searches.clear();
	}
}
