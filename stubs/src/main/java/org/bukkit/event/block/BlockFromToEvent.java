// Stand-in of Paper/Bukkit for the console server: a fluid flows (or dragon egg teleports) from a block to another.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private final Block to;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public BlockFromToEvent(Block block, Block to) { super(block); this.to = to; }
    public Block getToBlock() { return to; }
}
