// Stand-in of Paper/Bukkit for the console server: events about a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected Block block;

    protected BlockEvent(Block block) { this.block = block; }
    public Block getBlock() { return block; }
}
