// Stand-in of Paper/Bukkit for the console server: living entities.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity {
    Location getEyeLocation();
    double getEyeHeight();
    Block getTargetBlockExact(int maxDistance);
    RayTraceResult rayTraceBlocks(double maxDistance);
    void damageItemStack(EquipmentSlot slot, int amount);
    boolean isLeashed();
    Entity getLeashHolder();
    boolean setLeashHolder(Entity holder);
}
