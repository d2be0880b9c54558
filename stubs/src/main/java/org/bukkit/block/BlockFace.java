// Stand-in of Paper/Bukkit for the console server: the six faces of a block.
package org.bukkit.block;

import org.bukkit.util.Vector;

public enum BlockFace {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

    private final int modX, modY, modZ;

    BlockFace(int x, int y, int z) { modX = x; modY = y; modZ = z; }
    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }
    public Vector getDirection() { return new Vector(modX, modY, modZ); }
}
