/*
 * Describes the inner rectangle of an upright Nether portal: a ViewFrame centred on its bottom
 * edge, its axis and its set of portal block positions. find() scans a box around a location and
 * keeps the nearest portal block from which detect() can build a valid rectangle. detect() walks
 * down and back to the lower corner, measures width and height, then checks every cell. intact()
 * checks the stored cells again, through the same portal() test, which treats unloaded chunks and
 * positions outside the build height as non-portal.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Orientable;

record NetherSurface(ViewFrame frame, Axis axis, Set<BlockPosition> cells) {

	/** Largest accepted inner width or height of a portal. */
	static final int MAX_INNER_SIZE = 21;

	/**
	 * Undoes the halving done by detect(). For example, halfWidth 1.5 gives width 3.
	 */
	int width() {
		return (int) (frame.halfWidth() * 2.0);
	}

	int height() {
		return (int) frame.height();
	}

	/**
	 * Scans (2r+1)² columns of 7 blocks each, 847 positions for radius 5. detect() runs only for
	 * candidates closer than the best found so far.
	 */
	static NetherSurface find(Location location, int radius) {
		World world = location.getWorld();
		NetherSurface nearest = null;
		double distance = Double.MAX_VALUE;
		for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) for (int y = -3; y <= 3; y++) {
			BlockPosition p = new BlockPosition(
				location.getBlockX() + x, location.getBlockY() + y, location.getBlockZ() + z
			);
			if (!portal(world, p, null)) continue;
			double d = p.centre().distanceSquared(point(location));
			if (d >= distance) continue;
			NetherSurface found = detect(world, p);
			if (found != null) {
				nearest = found;
				distance = d;
			}
		}
		return nearest;
	}

	static NetherSurface detect(World world, BlockPosition start) {
		if (!portal(world, start, null)) return null;
		Axis axis = ((Orientable) world.getBlockAt(start.x(), start.y(), start.z()).getBlockData()).getAxis();
		// Horizontal portals (axis Y) are not supported.
		if (axis == Axis.Y) return null;
		int dx = axis == Axis.X ? 1 : 0, dz = axis == Axis.Z ? 1 : 0;
		BlockPosition bottom = start;
		// Walks down at most 21 blocks. If portal blocks still continue below, the portal is too
		// tall and is rejected. The sideways walk after it works the same way.
		for (int dropped = 0; dropped < MAX_INNER_SIZE && portal(world, offset(bottom, 0, -1, 0), axis); dropped++)
			bottom = offset(bottom, 0, -1, 0);
		if (portal(world, offset(bottom, 0, -1, 0), axis)) return null;
		for (int shifted = 0; shifted < MAX_INNER_SIZE && portal(world, offset(bottom, -dx, 0, -dz), axis); shifted++)
			bottom = offset(bottom, -dx, 0, -dz);
		if (portal(world, offset(bottom, -dx, 0, -dz), axis)) return null;
		int width = 0;
		// Counting up to 22 lets an oversized run go past MAX_INNER_SIZE so the check below
		// rejects it. The minimum accepted size is 2 wide by 3 high.
		for (; width <= MAX_INNER_SIZE && portal(world, offset(bottom, width * dx, 0, width * dz), axis); width++);
		int height = 0;
		for (; height <= MAX_INNER_SIZE && portal(world, offset(bottom, 0, height, 0), axis); height++);
		if (width < 2 || width > MAX_INNER_SIZE || height < 3 || height > MAX_INNER_SIZE) return null;
		Set<BlockPosition> cells = new HashSet<>();
		// Every cell must match the axis, so ragged or non-rectangular shapes return null.
		for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) {
			BlockPosition p = offset(bottom, x * dx, y, x * dz);
			if (!portal(world, p, axis)) return null;
			cells.add(p);
		}
		// Centred along the width and in the middle of the block thickness. For example, an X-axis
		// portal 3 wide starting at x = 10 gets origin x 11.5 and z + 0.5.
		Point3 origin = new Point3(
			bottom.x() + (axis == Axis.X ? width / 2.0 : .5), bottom.y(),
			bottom.z() + (axis == Axis.Z ? width / 2.0 : .5)
		);
		return new NetherSurface(
			new ViewFrame(world.getUID(), origin, axis == Axis.X ? 0 : 1, width / 2.0, height),
			axis, Set.copyOf(cells)
		);
	}

	boolean intact(World world) {
		return cells.stream().allMatch(p -> portal(world, p, axis));
	}

	static Point3 point(Location location) {
		return new Point3(location.getX(), location.getY(), location.getZ());
	}

	private static BlockPosition offset(BlockPosition p, int x, int y, int z) {
		return new BlockPosition(p.x() + x, p.y() + y, p.z() + z);
	}

	/**
	 * A null axis accepts a portal block of any orientation.
	 */
	private static boolean portal(World world, BlockPosition p, Axis axis) {
		if (world == null || p.y() < world.getMinHeight() || p.y() >= world.getMaxHeight()
		    || !world.isChunkLoaded(p.x() >> 4, p.z() >> 4)) return false;
		Block block = world.getBlockAt(p.x(), p.y(), p.z());
		return block.getType() == Material.NETHER_PORTAL
		       && block.getBlockData() instanceof Orientable data
		       && (axis == null || data.getAxis() == axis);
	}
}
