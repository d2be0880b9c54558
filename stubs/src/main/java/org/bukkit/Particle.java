// Stand-in of Paper/Bukkit for the console server: particle kinds (the ones needing data name their data type).
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Particle {
    PORTAL, REVERSE_PORTAL, END_ROD, SMOKE, FLAME, SOUL_FIRE_FLAME, WITCH, ENCHANT, HAPPY_VILLAGER, GLOW, CLOUD,
    ELECTRIC_SPARK, DRAGON_BREATH, TOTEM_OF_UNDYING, BLOCK(BlockData.class);

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }
    public Class<?> getDataType() { return dataType; }
}
