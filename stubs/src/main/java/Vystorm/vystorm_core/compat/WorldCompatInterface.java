// Replacement of Vystorm Core for the console server: per-dimension world facts.
package Vystorm.vystorm_core.compat;

import org.bukkit.World;

public class WorldCompatInterface {
    /** Horizontal coordinate scale of the dimension: the Nether 8, every other 1. */
    public double coordinateScale(World world) {
        return world != null && world.getEnvironment() == World.Environment.NETHER ? 8.0 : 1.0;
    }
}
