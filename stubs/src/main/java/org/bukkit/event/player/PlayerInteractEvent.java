// Stand-in of Paper/Bukkit for the console server: a player clicks (a block, the air).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private Result useBlock, useItem = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, BlockFace face) {
        this(player, action, item, clicked, face, EquipmentSlot.HAND);
    }
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, BlockFace face, EquipmentSlot hand) {
        super(player);
        this.action = action; this.item = item; this.clicked = clicked; this.face = face; this.hand = hand;
        useBlock = clicked == null ? Result.DENY : Result.ALLOW;
    }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public BlockFace getBlockFace() { return face; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Result result) { useBlock = result; }
    public Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Result result) { useItem = result; }
    @Override public boolean isCancelled() { return useBlock == Result.DENY; }
    @Override public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY : useBlock == Result.DENY ? Result.DEFAULT : useBlock);
        setUseItemInHand(cancel ? Result.DENY : useItem == Result.DENY ? Result.DEFAULT : useItem);
    }
}
