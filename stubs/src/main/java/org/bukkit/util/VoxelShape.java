// Stand-in of Paper/Bukkit for the console server: the collision shape of a block.
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {
    Collection<BoundingBox> getBoundingBoxes();
}
