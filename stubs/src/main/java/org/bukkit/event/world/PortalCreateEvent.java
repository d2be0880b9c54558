// Stand-in of Paper/Bukkit for the console server: a portal is about to be created.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private final List<BlockState> blocks;
    private final Entity entity;
    private final CreateReason reason;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PortalCreateEvent(List<BlockState> blocks, World world, Entity entity, CreateReason reason) {
        super(world); this.blocks = blocks; this.entity = entity; this.reason = reason;
    }
    public List<BlockState> getBlocks() { return blocks; }
    public Entity getEntity() { return entity; }
    public CreateReason getReason() { return reason; }

    public enum CreateReason { FIRE, NETHER_PAIR, END_PLATFORM }
}
