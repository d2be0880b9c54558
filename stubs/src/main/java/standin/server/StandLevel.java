// Stand-in of the server internals the plug-in reaches by reflection (world getHandle()): paper config, border, portal forcer.
package standin.server;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import org.bukkit.Axis;

public final class StandLevel {
    public static final class Environment {
        public int portalSearchRadius = 128;
        public boolean portalSearchVanillaDimensionScaling = true;
        public int portalCreateRadius = 16;
    }
    public static final class PaperConfig { public final Environment environment = new Environment(); }
    public static final class FoundRectangle {
        public final BlockPos minCorner;
        public final int axis1Size, axis2Size;

        FoundRectangle(BlockPos minCorner, int axis1Size, int axis2Size) { this.minCorner = minCorner; this.axis1Size = axis1Size; this.axis2Size = axis2Size; }
    }
    public final class PortalForcer {
        /**
         * The border argument is ignored, while the game's portal search skips positions outside
         * the world border.
         */
        public Optional<BlockPos> findClosestPortalPosition(BlockPos pos, StandWorld.Border border, int radius) {
            return Optional.ofNullable(StandPortals.find(world, pos, radius));
        }
        public Optional<FoundRectangle> createPortal(BlockPos pos, Axis axis, Object entity, int createRadius) {
            BlockPos corner = StandPortals.create(world, pos, axis == null ? Axis.X : axis, entity, createRadius);
            return corner == null ? Optional.empty() : Optional.of(new FoundRectangle(corner, 2, 3));
        }
    }

    private final StandWorld world;
    private final PaperConfig config = new PaperConfig();
    private final PortalForcer forcer = new PortalForcer();

    StandLevel(StandWorld world) { this.world = world; }
    public StandWorld getWorld() { return world; }
    public PaperConfig paperConfig() { return config; }
    public StandWorld.Border getWorldBorder() { return world.getWorldBorder(); }
    public PortalForcer getPortalForcer() { return forcer; }
}
