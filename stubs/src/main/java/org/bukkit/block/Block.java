// Stand-in of Paper/Bukkit for the console server: one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.VoxelShape;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    BlockState getState();
    Block getRelative(BlockFace face);
    Block getRelative(int dx, int dy, int dz);
    boolean isEmpty();
    boolean isLiquid();
    boolean isPassable();
    boolean isReplaceable();
    boolean isSolid();
    VoxelShape getCollisionShape();
}
