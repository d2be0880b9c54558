// Stand-in of Paper/Bukkit for the console server: an entity is about to explode.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {
    private final float radius;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public ExplosionPrimeEvent(Entity entity, float radius) { super(entity); this.radius = radius; }
    public float getRadius() { return radius; }
}
