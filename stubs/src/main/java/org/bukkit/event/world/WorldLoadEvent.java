// Stand-in of Paper/Bukkit for the console server: a world was loaded.
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldLoadEvent extends WorldEvent {
    public WorldLoadEvent(World world) { super(world); }
}
