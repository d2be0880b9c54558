// Stand-in of Paper/Bukkit for the console server: a block explodes.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * No yield here; the Bukkit event also takes one and reports it.
     */
    public BlockExplodeEvent(Block block, List<Block> blocks) { super(block); this.blocks = blocks; }
    public List<Block> blockList() { return blocks; }
}
