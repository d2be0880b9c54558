// Stand-in of Paper/Bukkit for the console server: a player acts on an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private Result result = Result.DEFAULT;

    protected InventoryInteractEvent(InventoryView view) { super(view); }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }
    @Override public boolean isCancelled() { return result == Result.DENY; }
    @Override public void setCancelled(boolean cancel) { result = cancel ? Result.DENY : Result.DEFAULT; }
}
