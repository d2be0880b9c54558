// Stand-in of Paper/Bukkit for the console server: biomes (a registry type).
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Biome extends Keyed {
    Biome PLAINS = () -> NamespacedKey.minecraft("plains");
    Biome NETHER_WASTES = () -> NamespacedKey.minecraft("nether_wastes");
    Biome THE_END = () -> NamespacedKey.minecraft("the_end");
}
