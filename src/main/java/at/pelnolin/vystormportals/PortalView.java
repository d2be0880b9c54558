/*
 * Declares how portal visuals are shown. window() opens a per-player Window for a rim material,
 * while surface() and retainSurfaces() manage each portal's visible surface by portal and by id.
 * Both the view and its windows redeclare close() without a checked exception.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.HorizontalFrame;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/** View contract for showing portals and their surfaces to players. */
interface PortalView extends AutoCloseable {
    /**
     * Each portal shape has its own draw call taking near and far frames, the offset toNear, that
     * shape's cells and the current tick, and only horizontal() returns a result.
     */
    interface Window extends AutoCloseable {
        boolean isClosed();
        boolean covers(BlockPosition cell);
        void upright(ViewFrame near, ViewFrame far, Point3 toNear, Set<BlockPosition> occupied, long tick);
        void gate(ViewFrame near, ViewFrame far, Point3 toNear, Map<BlockPosition, BlockData> interior, long tick);
        boolean horizontal(HorizontalFrame near, HorizontalFrame far, Point3 toNear, Set<BlockPosition> holes, long tick);
        void doorway(ViewFrame near, ViewFrame far, Point3 toNear, Set<BlockPosition> doorway, long tick);
        @Override void close();
    }

    Window window(Player player, Material rim);
    void surface(Portal portal, boolean reachable);
    void retainSurfaces(Set<String> ids);
    @Override void close();
}
