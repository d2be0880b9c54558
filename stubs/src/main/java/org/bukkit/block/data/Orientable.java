// Stand-in of Paper/Bukkit for the console server: block data along an axis.
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {
    Axis getAxis();
    void setAxis(Axis axis);
}
