// Stand-in of Paper/Bukkit for the console server: block state snapshots (tile states for block entities, end gateways with their exit).
package standin.server;

import java.util.EnumSet;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.EndGateway;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;

public class StandState implements BlockState {
    /**
     * Only these materials give a TileState, and end gateways give an EndGateway; every other
     * block with a block entity, such as a furnace or sign, gets a plain state here, while Paper
     * gives each of them its specific tile state type.
     */
    static final Set<Material> TILES = EnumSet.of(Material.CHEST, Material.BEACON, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.END_PORTAL, Material.PLAYER_HEAD, Material.RED_BED, Material.WHITE_BED, Material.DAYLIGHT_DETECTOR);
    protected final StandBlock block;
    private final Material original;
    protected BlockData data;

    StandState(StandBlock block) { this.block = block; data = block.getBlockData(); original = data.getMaterial(); }
    static StandState of(StandBlock b) {
        Material m = b.getType();
        return m == Material.END_GATEWAY ? new Gateway(b) : TILES.contains(m) ? new Tile(b) : new StandState(b);
    }
    @Override public Block getBlock() { return block; }
    @Override public World getWorld() { return block.getWorld(); }
    @Override public int getX() { return block.x(); }
    @Override public int getY() { return block.y(); }
    @Override public int getZ() { return block.z(); }
    @Override public Location getLocation() { return block.getLocation(); }
    @Override public Material getType() { return data.getMaterial(); }
    @Override public void setType(Material type) { if (type != data.getMaterial()) data = type.createBlockData(); }
    @Override public BlockData getBlockData() { return data.clone(); }
    @Override public void setBlockData(BlockData data) { this.data = data.clone(); }
    @Override public boolean update(boolean force, boolean physics) {
        if (block.getType() != original && !force) return false;
        block.setBlockData(data, physics);
        return true;
    }
    @Override public String toString() { return "StandState{" + block.x() + " " + block.y() + " " + block.z() + " " + data.getAsString() + "}"; }

    static class Tile extends StandState implements TileState { Tile(StandBlock b) { super(b); } }

    static class Gateway extends StandState implements EndGateway {
        private Location exit;

        Gateway(StandBlock b) { super(b); exit = b.getWorld().gatewayExit(b.x(), b.y(), b.z()); }
        @Override public Location getExitLocation() { return exit == null ? null : exit.clone(); }
        @Override public void setExitLocation(Location location) { exit = location == null ? null : location.clone(); }
        @Override public boolean update(boolean force, boolean physics) {
            if (!super.update(force, physics)) return false;
            if (getType() == Material.END_GATEWAY) block.getWorld().gatewayExit(block.x(), block.y(), block.z(), exit);
            return true;
        }
    }
}
