// Stand-in of Paper/Bukkit for the console server: the material and state of a block.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.structure.StructureRotation;

public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    void rotate(StructureRotation rotation);
    BlockData clone();
}
