// Stand-in of Paper/Bukkit for the console server: block data that can hold water.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    boolean isWaterlogged();
}
