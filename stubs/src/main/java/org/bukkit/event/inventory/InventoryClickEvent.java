// Stand-in of Paper/Bukkit for the console server: a click on a slot of an open inventory (raw slots: top inventory first).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { super(view); this.rawSlot = rawSlot; this.click = click; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
}
