// Stand-in of Paper/Bukkit for the console server: an entity showing a block.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {
    void setBlock(BlockData block);
}
