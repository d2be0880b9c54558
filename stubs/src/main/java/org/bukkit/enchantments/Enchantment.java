// Stand-in of Paper/Bukkit for the console server: enchantments (a registry type).
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Enchantment extends Keyed {
    Enchantment UNBREAKING = () -> NamespacedKey.minecraft("unbreaking");
    Enchantment MENDING = () -> NamespacedKey.minecraft("mending");
}
