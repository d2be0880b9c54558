// Stand-in of Paper/Bukkit for the console server: compass meta with a lodestone.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public interface CompassMeta extends ItemMeta {
    boolean hasLodestone();
    Location getLodestone();
    @Override CompassMeta clone();
}
