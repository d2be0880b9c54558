// Stand-in of Paper/Bukkit for the console server: an item of a player loses durability.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerItemDamageEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    private int damage;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerItemDamageEvent(Player player, ItemStack item, int damage) { super(player); this.item = item; this.damage = damage; }
    public ItemStack getItem() { return item; }
    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = damage; }
}
