// Stand-in of Paper/Bukkit for the console server: events about an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView view;

    protected InventoryEvent(InventoryView view) { this.view = view; }
    public Inventory getInventory() { return view.getTopInventory(); }
}
