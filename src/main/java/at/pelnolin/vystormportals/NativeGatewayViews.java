/*
 * Renders, for each player, a view of an End gateway's exit through the gateway block they are
 * near. update gates on config and permissions and reuses a nearest-gateway search for 20 ticks.
 * It then reads the gateway's exit location, builds entry and exit frames with sight, touches the
 * exit chunks, and renders through a PortalView window opened on demand. Windows and searches are
 * kept per player id; stopView closes only the window, while close also drops the search.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.EndGateway;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Shows the exit through a nearby End gateway. */
final class NativeGatewayViews implements AutoCloseable {
	/**
	 * Horizontal reach in blocks, used both for the search box in find and for the distance limit
	 * in sight.
	 */
	static final int RANGE = 4;
	private final JavaPlugin plugin;
	private final DestinationChunks chunks;

	record Sight(ViewFrame entry, ViewFrame exit, Set<BlockPosition> cells) {
	}

	private record Search(long expires, BlockPosition gateway) {
	}

	private final Map<UUID, PortalView.Window> views = new HashMap<>();
	/**
	 * Cached nearest gateway per player with its expiry tick; a null gateway is cached too.
	 */
	private final Map<UUID, Search> searches = new HashMap<>();
	private final API core;
	private final PortalView renderer;

	NativeGatewayViews(JavaPlugin plugin, API core, DestinationChunks chunks,
			PortalView renderer) {
		this.renderer = renderer;
		this.plugin = plugin;
		this.core = core;
		this.chunks = chunks;
	}

	boolean update(Player player, long tick) {
		UUID id = player.getUniqueId();
		if (!plugin.getConfig().getBoolean("end-portals.enabled", true)
				|| !plugin.getConfig().getBoolean("end-portals.gateways", true)
				|| !player.hasPermission("vystormportals.use")
				|| !player.hasPermission("vystormportals.end-view")
				|| player.isDead()) {
			close(id);
			return false;
		}
		Search cached = searches.get(id);
		if (cached == null || tick >= cached.expires) {
			cached = new Search(tick + 20L, find(player));
			searches.put(id, cached);
		}
		World world = player.getWorld();
		// The cached gateway must still be an End gateway block in a loaded chunk of the player's
		// current world.
		if (cached.gateway == null || !gateway(world, cached.gateway)) {
			stopView(id);
			return false;
		}
		Location exit = exit(world.getBlockAt(cached.gateway.x(), cached.gateway.y(), cached.gateway.z()));
		if (exit == null) {
			stopView(id);
			return false;
		}
		Point3 eye = point(player.getEyeLocation());
		Sight sight = sight(world.getUID(), cached.gateway, eye,
				exit.getWorld().getUID(), point(exit));
		if (sight == null) {
			stopView(id);
			return false;
		}
		chunks.touch(sight.exit.world(), sight.exit.origin(), tick,
				plugin.getConfig().getBoolean(
						"end-portals.generate-destination-chunks", true));
		PortalView.Window view = views.get(id);
		// If creating the window throws IllegalStateException, nothing is stored and the next
		// update tries again.
		if (view == null || view.isClosed()) {
			try {
				view = renderer.window(player, Material.BLACK_CONCRETE);
				views.put(id, view);
			} catch (IllegalStateException busy) {
				return false;
			}
		}
		view.upright(sight.entry, sight.exit, eye, sight.cells, tick);
		return true;
	}

	/**
	 * One player-facing sight through the gateway towards its exit.
	 *
	 * <p>Returns null when the eye is more than four blocks away
	 * horizontally, inside the gateway column, or outside its vertical range.
	 */
	static Sight sight(UUID world, BlockPosition gateway, Point3 eye,
			UUID exitWorld, Point3 exit) {
		// Offsets are measured from the centre of the gateway column.
		double dx = eye.x() - (gateway.x() + 0.5D);
		double dz = eye.z() - (gateway.z() + 0.5D);
		// Eye 3 east and 3 south gives 18 > 16, too far; the second test rejects an eye inside the
		// block's footprint; the eye must be from 1 below to 2 above the gateway block.
		if (dx * dx + dz * dz > RANGE * RANGE
				|| Math.abs(dx) < 0.5D && Math.abs(dz) < 0.5D
				|| eye.y() < gateway.y() - 1 || eye.y() > gateway.y() + 2) {
			return null;
		}
		// The larger offset picks the side, with ties going to z: positive dz gives 0, negative dz
		// 2, negative dx 1, positive dx 3; an eye at dx 1, dz -3 gives 2.
		int turns = Math.abs(dz) >= Math.abs(dx)
				? dz > 0D ? 0 : 2 : dx < 0D ? 1 : 3;
		ViewFrame entry = new ViewFrame(world, new Point3(gateway.x() + 0.5D,
				gateway.y(), gateway.z() + 0.5D), turns, 0.5D, 1D);
		// The exit frame faces the opposite way (turns + 2) and is snapped to the centre of the
		// exit block at its floor.
		ViewFrame target = new ViewFrame(exitWorld, new Point3(
				Math.floor(exit.x()) + 0.5D, Math.floor(exit.y()),
				Math.floor(exit.z()) + 0.5D), turns + 2, 0.5D, 1D);
		return new Sight(entry, target, Set.of(gateway));
	}

	private Location exit(Block block) {
		// A state that is not an EndGateway yields null.
		if (core.compat().platform().getState(block, false) instanceof EndGateway state) {
			Location exit = state.getExitLocation();
			if (exit == null) {
				return null;
			}
			// An exit without a world is placed in the gateway's own world by setting it on the
			// Location the state returned.
			if (exit.getWorld() == null) {
				exit.setWorld(block.getWorld());
			}
			return exit;
		}
		return null;
	}

	/**
	 * Searches 9 by 9 columns on 4 layers, from 2 below to 1 above the eye block, and keeps the
	 * gateway whose centre is nearest the eye.
	 */
	private static BlockPosition find(Player player) {
		World world = player.getWorld();
		Location eyeLocation = player.getEyeLocation();
		BlockPosition nearest = null;
		double best = Double.MAX_VALUE;
		for (int x = -RANGE; x <= RANGE; x++) {
			for (int z = -RANGE; z <= RANGE; z++) {
				for (int y = -2; y <= 1; y++) {
					BlockPosition p = new BlockPosition(eyeLocation.getBlockX() + x, eyeLocation.getBlockY() + y,
							eyeLocation.getBlockZ() + z);
					if (gateway(world, p)) {
						double d = p.centre().distanceSquared(point(eyeLocation));
						if (d < best) {
							best = d;
							nearest = p;
						}
					}
				}
			}
		}
		return nearest;
	}

	static boolean gateway(World world, BlockPosition p) {
		// Bounds and chunk checks run before the block is read.
		return p.y() >= world.getMinHeight() && p.y() < world.getMaxHeight()
				&& world.isChunkLoaded(p.x() >> 4, p.z() >> 4)
				&& world.getBlockAt(p.x(), p.y(), p.z())
						.getType() == Material.END_GATEWAY;
	}

	private static Point3 point(Location location) {
		return new Point3(location.getX(), location.getY(), location.getZ());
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
