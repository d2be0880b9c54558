// Stand-in of Paper/Bukkit for the console server: item meta with damage (every item meta has it).
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
    @Override Damageable clone();
}
