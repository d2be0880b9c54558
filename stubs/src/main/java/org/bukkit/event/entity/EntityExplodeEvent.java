// Stand-in of Paper/Bukkit for the console server: an entity explodes.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final Location location;
    private final List<Block> blocks;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * There is no yield here, unlike Bukkit, whose event also takes one and offers getYield and
     * setYield.
     */
    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks) { super(entity); this.location = location; this.blocks = blocks; }
    public Location getLocation() { return location; }
    public List<Block> blockList() { return blocks; }
}
