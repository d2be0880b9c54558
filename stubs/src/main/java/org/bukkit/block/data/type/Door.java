// Stand-in of Paper/Bukkit for the console server: door block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;

public interface Door extends Bisected, Directional, Openable {
    Hinge getHinge();

    enum Hinge { LEFT, RIGHT }
}
