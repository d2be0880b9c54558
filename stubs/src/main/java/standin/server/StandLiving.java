// Stand-in of Paper/Bukkit for the console server: living entities (eyes, ray traces, leashes, item damage).
package standin.server;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandLiving extends StandEntity implements LivingEntity {
    private Entity leashHolder;

    StandLiving(EntityType type, double width, double height) { super(type, width, height); }
    StandLiving(UUID id, EntityType type, double width, double height) { super(id, type, width, height); }

    @Override public double getEyeHeight() { return getHeight() * 0.85; }
    @Override public Location getEyeLocation() { return loc.clone().add(0, getEyeHeight(), 0); }
    @Override public RayTraceResult rayTraceBlocks(double max) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        int px = eye.getBlockX(), py = eye.getBlockY(), pz = eye.getBlockZ();
        // Samples the line every 0.02 blocks, so the hit point can lie up to that far inside the
        // block instead of on its face.
        for (double d = 0; d <= max; d += 0.02) {
            double x = eye.getX() + dir.getX() * d, y = eye.getY() + dir.getY() * d, z = eye.getZ() + dir.getZ() * d;
            int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
            if (bx == px && by == py && bz == pz) continue;
            Block b = world().getBlockAt(bx, by, bz);
            if (!b.isPassable()) {
                BlockFace face = px != bx ? (px > bx ? BlockFace.EAST : BlockFace.WEST)
                        : py != by ? (py > by ? BlockFace.UP : BlockFace.DOWN) : (pz > bz ? BlockFace.SOUTH : BlockFace.NORTH);
                return new RayTraceResult(new Vector(x, y, z), b, face);
            }
            px = bx; py = by; pz = bz;
        }
        return null;
    }
    @Override public Block getTargetBlockExact(int max) { RayTraceResult r = rayTraceBlocks(max); return r == null ? null : r.getHitBlock(); }
    /**
     * Does nothing, while the server wears the item in that slot down.
     */
    @Override public void damageItemStack(EquipmentSlot slot, int amount) {}
    @Override public boolean isLeashed() { return leashHolder != null; }
    @Override public Entity getLeashHolder() {
        if (leashHolder == null) throw new IllegalStateException("Entity not leashed");
        return leashHolder;
    }
    @Override public boolean setLeashHolder(Entity holder) {
        if (isDead()) return false;
        leashHolder = holder;
        return true;
    }
    @Override void tick() {
        if (leashHolder != null && (leashHolder.isDead() || leashHolder.getWorld() != getWorld() || leashHolder.getLocation().distanceSquared(loc) > 100))
            leashHolder = null;
    }
}
