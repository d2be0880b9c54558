// Stand-in of Paper/Bukkit for the console server: two-block-high block data.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    Half getHalf();
    void setHalf(Half half);

    enum Half { TOP, BOTTOM }
}
