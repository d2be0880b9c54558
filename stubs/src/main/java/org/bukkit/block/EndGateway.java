// Stand-in of Paper/Bukkit for the console server: an end gateway block entity.
package org.bukkit.block;

import org.bukkit.Location;

public interface EndGateway extends TileState {
    Location getExitLocation();
    void setExitLocation(Location location);
}
