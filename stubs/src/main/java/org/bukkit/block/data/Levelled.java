// Stand-in of Paper/Bukkit for the console server: fluid levels.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();
    void setLevel(int level);
}
