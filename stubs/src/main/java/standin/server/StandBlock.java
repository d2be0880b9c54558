// Stand-in of Paper/Bukkit for the console server: a block position of a stand-in world.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public record StandBlock(StandWorld world, int x, int y, int z) implements Block {
    @Override public StandWorld getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.type(x, y, z); }
    @Override public void setType(Material type) { setType(type, true); }
    @Override public void setType(Material type, boolean physics) { world.set(x, y, z, type.createBlockData(), physics); }
    @Override public BlockData getBlockData() { return world.data(x, y, z); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    @Override public void setBlockData(BlockData data, boolean physics) { world.set(x, y, z, data, physics); }
    @Override public BlockState getState() { return StandState.of(this); }
    @Override public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }
    @Override public Block getRelative(int dx, int dy, int dz) { return new StandBlock(world, x + dx, y + dy, z + dz); }
    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public boolean isLiquid() { Material m = getType(); return m == Material.WATER || m == Material.LAVA; }
    @Override public boolean isPassable() { return !getType().isSolid(); }
    @Override public boolean isReplaceable() { return Tag.REPLACEABLE.isTagged(getType()); }
    @Override public boolean isSolid() { return getType().isSolid(); }
    /**
     * Only doors get a 3/16-thick panel, any other solid material gets a full cube, and anything
     * else gets no box, while Paper returns each block's real shape, so slabs, stairs or fences
     * differ here.
     */
    @Override public VoxelShape getCollisionShape() {
        BlockData d = getBlockData();
        List<BoundingBox> boxes = new ArrayList<>();
        if (d instanceof Door door) {
            BlockFace side = door.isOpen()
                    ? switch (door.getFacing()) {
                        case SOUTH -> door.getHinge() == Door.Hinge.RIGHT ? BlockFace.EAST : BlockFace.WEST;
                        case WEST -> door.getHinge() == Door.Hinge.RIGHT ? BlockFace.SOUTH : BlockFace.NORTH;
                        case NORTH -> door.getHinge() == Door.Hinge.RIGHT ? BlockFace.WEST : BlockFace.EAST;
                        default -> door.getHinge() == Door.Hinge.RIGHT ? BlockFace.NORTH : BlockFace.SOUTH;
                    }
                    : door.getFacing();
            double t = 3 / 16.0;
            boxes.add(switch (side) {
                case SOUTH -> new BoundingBox(0, 0, 0, 1, 1, t);
                case NORTH -> new BoundingBox(0, 0, 1 - t, 1, 1, 1);
                case WEST -> new BoundingBox(1 - t, 0, 0, 1, 1, 1);
                default -> new BoundingBox(0, 0, 0, t, 1, 1);
            });
        } else if (d.getMaterial().isSolid()) boxes.add(new BoundingBox(0, 0, 0, 1, 1, 1));
        return new Shape(boxes);
    }
    record Shape(Collection<BoundingBox> getBoundingBoxes) implements VoxelShape {}
    @Override public String toString() { return "StandBlock{" + world.getName() + " " + x + " " + y + " " + z + " " + getBlockData().getAsString() + "}"; }
}
