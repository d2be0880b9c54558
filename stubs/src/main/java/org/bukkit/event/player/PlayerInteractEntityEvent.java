// Stand-in of Paper/Bukkit for the console server: a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity clicked;
    private final EquipmentSlot hand;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerInteractEntityEvent(Player player, Entity clicked, EquipmentSlot hand) { super(player); this.clicked = clicked; this.hand = hand; }
    public Entity getRightClicked() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
}
