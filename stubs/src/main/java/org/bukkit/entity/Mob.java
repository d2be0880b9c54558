// Stand-in of Paper/Bukkit for the console server: mobs (have a target and a pathfinder, as on Paper).
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
    Pathfinder getPathfinder();
}
