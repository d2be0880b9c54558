// Stand-in of Paper/Bukkit for the console server: a stack of items with meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.server.StandMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    /**
     * Changing the type drops the meta, where Bukkit converts the meta to suit the new type.
     */
    public void setType(Material type) { this.type = type; meta = null; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new StandMeta() : meta.clone(); }
    /**
     * Always returns true, where Bukkit returns false when the meta does not fit the item's type.
     */
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }
    public Map<Enchantment, Integer> getEnchantments() { return Map.copyOf(enchantments); }
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && Objects.equals(meta, o.meta) && enchantments.equals(o.enchantments); }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            c.enchantments = new LinkedHashMap<>(enchantments);
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, meta, enchantments); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
