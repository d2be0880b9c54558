// Stand-in of Paper/Bukkit for the console server: a snapshot of a block that can be written back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    boolean update(boolean force, boolean applyPhysics);
}
