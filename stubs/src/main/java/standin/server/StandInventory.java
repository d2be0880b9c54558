// Stand-in of Paper/Bukkit for the console server: inventories (chests made with createInventory, player inventories) and open views.
package standin.server;

import java.util.Arrays;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    StandInventory(InventoryHolder holder, int size, String title) {
        // A holderless size of 41 passes so player inventories can be built; Bukkit's
        // createInventory rejects that size.
        if (holder != null || size != 41) {
            if (size % 9 != 0 || size < 9 || size > 54) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54! (" + size + ")");
        }
        this.holder = holder; this.title = title; items = new ItemStack[size];
    }
    public String getTitle() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item; }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    /** 36 storage slots (0-8 the hot bar, the first one held), armour 36-39, off hand 40. */
    static final class Players extends StandInventory implements PlayerInventory {
        Players() { super(null, 41, "Inventory"); }
        /**
         * The main hand is fixed to slot 0 rather than following the selected hot-bar slot.
         */
        @Override public ItemStack getItemInMainHand() { ItemStack s = getItem(0); return s == null ? new ItemStack(org.bukkit.Material.AIR, 0) : s; }
        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
        @Override public ItemStack getItemInOffHand() { ItemStack s = getItem(40); return s == null ? new ItemStack(org.bukkit.Material.AIR, 0) : s; }
        @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    }

    record View(StandPlayer player, Inventory top) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return top instanceof StandInventory s ? s.getTitle() : ""; }
        @Override public void close() { if (player.getOpenChest() == top) player.closeInventory(); }
    }
}
