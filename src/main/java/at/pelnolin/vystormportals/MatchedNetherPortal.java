/*
 * Locates and builds a Nether portal frame of fixed orientation and inner size near a landing
 * point. find scans square rings outward from the point. It prefers the nearest spot where the
 * whole frame is replaceable and stands on solid ground, and otherwise falls back to the nearest
 * spot at a fixed height where a floating obsidian platform and side landings fit. place turns the
 * chosen Site into block states, announces them in a PortalCreateEvent, checks the site again
 * after listeners run, and only then writes them. find and place share fits, landings and
 * available, so a site that passed in find can still be refused in place.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;

import io.papermc.paper.block.fluid.FluidData;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Player;
import org.bukkit.event.world.PortalCreateEvent;

record MatchedNetherPortal(Axis axis, int width, int height) {
	/** The starting cell, and whether an obsidian platform has to be added. */
	record Site(BlockPosition origin, boolean platform) {
	}

	MatchedNetherPortal {
		// Inner size counts only portal cells; the obsidian frame adds one cell on every side, so
		// a 2 by 3 opening needs a 4 by 5 frame.
		if (width < 2 || height < 3 || width > NetherSurface.MAX_INNER_SIZE || height > NetherSurface.MAX_INNER_SIZE) {
			throw new IllegalArgumentException("Invalid Nether portal opening");
		}
	}

	/**
	 * Finds the usable site nearest the landing point; when no site has solid ground, a floating
	 * obsidian platform is used instead.
	 */
	Site find(World world, int x, int y, int z, int radius) {
		// dx and dz are unit steps along the portal's width; one of them is 1 for an X or Z axis.
		int dx = axis == Axis.X ? 1 : 0;
		int dz = axis == Axis.Z ? 1 : 0;
		int min = world.getMinHeight();
		// Highest y the search may use: the lower of the build limit and the top of the logical
		// height above the minimum.
		int ceiling = Math.min(world.getMaxHeight(),
				min + world.getLogicalHeight());
		Site best = null;
		Site platform = null;
		// Platform height is y clamped to at least 70 (and above the minimum) and at most the
		// ceiling minus max(10, height + 1); with y 64, minimum 0, ceiling 128 and height 3 it
		// gives min(64, 118) = 64, raised to 70.
		int platformY = Math.max(Math.max(70, min + 1),
				Math.min(y, ceiling - Math.max(10, height + 1)));
		int platformDistance = Integer.MAX_VALUE;
		double distance = Double.POSITIVE_INFINITY;
		// Every cell of ring r is at least r*r away horizontally (squared), so once that reaches
		// the best distance no later ring can do better; platform candidates do not shorten the
		// search.
		for (int ring = 0; ring <= radius && ring * ring < distance; ring++) {
			for (int ox = -ring; ox <= ring; ox++) {
				for (int oz = -ring; oz <= ring; oz++) {
					// Only the cells new to this ring; the inner rings were already scanned.
					if (Math.max(Math.abs(ox), Math.abs(oz)) != ring) {
						continue;
					}
					int horizontal = ox * ox + oz * oz;
					int bx = x + ox;
					int bz = z + oz;
					// Skips cells that cannot beat the current best, whose chunk is unloaded, or
					// whose frame pillars at u = -1 and u = width fall outside the world border.
					if (horizontal >= distance
							|| !columnLoaded(world, bx, bz)
							|| !withinBorder(world, bx - dx, bz - dz)
							|| !withinBorder(world, bx + width * dx,
									bz + width * dz)) {
						continue;
					}
					// Scanning starts two above the surface, but never so high that the frame top
					// would pass the ceiling.
					int top = Math.min(ceiling - height - 1,
							world.getHighestBlockYAt(bx, bz) + 2);
					boolean open = true;
					// open carries the solid test from the previous, higher step, a cheap filter
					// so that only the top of a solid block with non-solid space above reaches the
					// full fits check.
					for (int by = top; by >= min + 2; by--) {
						double vertical = by - y;
						double d = horizontal + vertical * vertical;
						if (d >= distance) {
							// Below y, each lower cell is farther away, so the column can stop;
							// above y, lower cells may still be closer, so they are only skipped.
							if (by <= y) {
								break;
							}
							continue;
						}
						boolean solid = solid(world.getBlockAt(bx, by - 2, bz));
						// The origin is the lowest interior cell; its frame floor sits at by - 1
						// and the ground at by - 2.
						if (open && solid && fits(world, bx, by, bz, false)) {
							distance = d;
							best = new Site(new BlockPosition(bx, by, bz),
									false);
						}
						open = !solid;
					}
					// The platform fallback is tracked only while no grounded site exists, and
					// keeps the horizontally nearest cell at platformY.
					if (best == null && horizontal < platformDistance
							&& platformY >= min + 1
							&& platformY + Math.max(9, height) < ceiling
							&& platformFits(world, bx, platformY, bz)) {
						platformDistance = horizontal;
						platform = new Site(
								new BlockPosition(bx, platformY, bz), true);
					}
				}
			}
		}
		// Null when neither a grounded site nor a platform site was found.
		return best != null ? best : platform;
	}

	private static boolean columnLoaded(World world, int x, int z) {
		// Shifting by 4 gives the chunk coordinate, rounding down for negative blocks too.
		return world.isChunkLoaded(x >> 4, z >> 4);
	}

	private static boolean withinBorder(World world, int x, int z) {
		return world.getWorldBorder()
				.isInside(new Location(world, x + 0.5, 0D, z + 0.5));
	}

	private boolean platformFits(World world, int x, int y, int z) {
		return fits(world, x, y, z, true)
				&& landings(world, x, y, z, null);
	}

	private static boolean solid(Block block) {
		try {
			// When Block.isSolid is missing at runtime, the material's solidity is used instead.
			return block.isSolid();
		} catch (NoSuchMethodError old) {
			return block.getType().isSolid();
		}
	}

	/**
	 * A replaceable position: air, a replaceable block without fluid, and, when allowed, a fluid
	 * source block.
	 */
	static boolean available(World world, int x, int y, int z,
			boolean allowSource) {
		// Empty blocks pass at once; otherwise the block must be replaceable, and a cell holding
		// fluid passes only if sources are allowed and it is a liquid source.
		Block block = world.getBlockAt(x, y, z);
		if (block.isEmpty()) {
			return true;
		}
		try {
			if (!block.isReplaceable()) {
				return false;
			}
			FluidData fluid = world.getFluidData(x, y, z);
			return fluid.getLevel() == 0
					|| allowSource && block.isLiquid()
							&& fluid.isSource();
		} catch (LinkageError legacyServer) {
			// Without the fluid API: liquids count only as sources (level 0) when allowed,
			// waterlogged blocks are refused, and other blocks must be in the replaceable tag.
			BlockData data = block.getBlockData();
			if (block.isLiquid()) {
				return allowSource && data instanceof Levelled level
						&& level.getLevel() == 0;
			}
			if (data instanceof Waterlogged wet && wet.isWaterlogged()) {
				return false;
			}
			return Tag.REPLACEABLE.isTagged(block.getType());
		}
	}

	private boolean fits(World world, int x, int y, int z, boolean platform) {
		// Covers both side pillars (u = -1 and width) and the floor and top rows (v = -1 and
		// height); only the floor row of a platform site may hold a fluid source, which the
		// obsidian will replace.
		for (int u = -1; u <= width; u++) {
			int bx = x + (axis == Axis.X ? u : 0);
			int bz = z + (axis == Axis.Z ? u : 0);
			if (!columnLoaded(world, bx, bz) || !withinBorder(world, bx, bz)) {
				return false;
			}
			// Only a grounded site needs solid ground below.
			if (!platform && !solid(world.getBlockAt(bx, y - 2, bz))) {
				return false;
			}
			for (int v = -1; v <= height; v++) {
				boolean floor = platform && v == -1;
				if (!available(world, bx, y + v, bz, floor)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean landings(World world, int x, int y, int z,
			List<BlockState> changes) {
		// With changes null this only checks; otherwise it collects the states to write and changes no block itself.
		for (int side : new int[] { -1, 1 }) {
			// On each side of the portal plane, the interior columns get an obsidian floor at y -
			// 1 and three rows above it that must be clear, giving a standing area next to both
			// faces.
			for (int u = 0; u < width; u++) {
				int bx = x + (axis == Axis.X ? u : side);
				int bz = z + (axis == Axis.Z ? u : side);
				if (!columnLoaded(world, bx, bz)
						|| !withinBorder(world, bx, bz)) {
					return false;
				}
				for (int v = -1; v < 3; v++) {
					if (!available(world, bx, y + v, bz, v == -1)) {
						return false;
					}
					Block block = world.getBlockAt(bx, y + v, bz);
					// Only floor cells and non-empty cells are recorded; an early false can leave
					// a partly filled list, which place then drops.
					if (changes != null && (v == -1 || !block.isEmpty())) {
						BlockState state = block.getState();
						state.setType(v == -1 ? Material.OBSIDIAN
								: Material.AIR);
						changes.add(state);
					}
				}
			}
		}
		return true;
	}

	boolean place(World world, Site site, Player actor) {
		BlockPosition origin = site.origin();
		int dx = axis == Axis.X ? 1 : 0;
		int dz = axis == Axis.Z ? 1 : 0;
		// Every interior cell shares this data, so the portal blocks line up with the frame axis.
		Orientable portal = (Orientable) actor.getServer()
				.createBlockData(Material.NETHER_PORTAL);
		portal.setAxis(axis);
		List<BlockState> changes = new ArrayList<>();
		// Landing states go in first; a platform site that can no longer hold its landings is
		// refused before any frame state is built.
		if (site.platform() && !landings(world, origin.x(), origin.y(),
				origin.z(), changes)) {
			return false;
		}
		for (int u = -1; u <= width; u++) {
			for (int v = -1; v <= height; v++) {
				BlockState state = world.getBlockAt(origin.x() + dx * u,
						origin.y() + v, origin.z() + dz * u).getState();
				// The outer ring of the u and v ranges becomes obsidian and the rest becomes
				// portal; for width 2 and height 3 that is 20 states, 14 of them obsidian.
				if (u == -1 || u == width || v == -1 || v == height) {
					state.setType(Material.OBSIDIAN);
				} else {
					state.setBlockData(portal);
				}
				changes.add(state);
			}
		}
		// Listeners get an unmodifiable copy of the collected list.
		PortalCreateEvent event = new PortalCreateEvent(
				List.copyOf(changes), world, actor,
				PortalCreateEvent.CreateReason.NETHER_PAIR);
		actor.getServer().getPluginManager().callEvent(event);
		// Blocks may have changed while listeners ran, so the site is checked again without
		// collecting; any failure returns before a single state is written.
		if (event.isCancelled() || !fits(world, origin.x(), origin.y(),
				origin.z(), site.platform())
				|| site.platform() && !landings(world, origin.x(), origin.y(),
						origin.z(), null)) {
			return false;
		}
		for (BlockState change : changes) {
			// Forced write, without physics updates.
			change.update(true, false);
		}
		return true;
	}
}
