// Stand-in of Paper/Bukkit for the console server: an entity is about to explode.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {
    private float radius;
    private boolean fire;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public ExplosionPrimeEvent(Entity entity, float radius, boolean fire) { super(entity); this.radius = radius; this.fire = fire; }
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public boolean getFire() { return fire; }
}
