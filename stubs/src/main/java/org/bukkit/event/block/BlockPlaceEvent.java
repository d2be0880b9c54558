// Stand-in of Paper/Bukkit for the console server: a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replacedState;
    private final Block placedAgainst;
    private final ItemStack itemInHand;
    private final Player player;
    private boolean canBuild;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public BlockPlaceEvent(Block placed, BlockState replacedState, Block placedAgainst, ItemStack itemInHand, Player player, boolean canBuild) {
        super(placed);
        this.replacedState = replacedState; this.placedAgainst = placedAgainst; this.itemInHand = itemInHand; this.player = player; this.canBuild = canBuild;
    }
    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return block; }
    public BlockState getBlockReplacedState() { return replacedState; }
    public Block getBlockAgainst() { return placedAgainst; }
    public ItemStack getItemInHand() { return itemInHand; }
    public boolean canBuild() { return canBuild; }
    public void setBuild(boolean canBuild) { this.canBuild = canBuild; }
}
