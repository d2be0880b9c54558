// Stand-in of the server internals the plug-in reaches by reflection: the obsidian platform in the End.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import standin.server.StandLevel;
import standin.server.StandPortals;

public final class EndPlatformFeature {
    private EndPlatformFeature() {}

    /** Obsidian 5x5 one below pos, air in the 5x5x3 above (Paper fires PortalCreateEvent END_PLATFORM first). */
    public static void createEndPlatform(StandLevel level, BlockPos pos, boolean dropBlocks, Object entity) {
        StandPortals.endPlatform(level.getWorld(), pos.getX(), pos.getY(), pos.getZ(), entity);
    }
}
