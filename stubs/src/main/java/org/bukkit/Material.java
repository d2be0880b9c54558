// Stand-in of Paper/Bukkit for the console server: materials with the properties the plug-in reads.
// Flags: a air, s solid, o occluding, i item only (no block), r replaceable; block data shape:
// D door, X axis, L fluid level, W waterloggable.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;
import standin.server.StandData;

public enum Material implements Keyed {
    AIR("ar"), CAVE_AIR("ar"), VOID_AIR("ar"),
    STONE("so"), GRASS_BLOCK("so"), DIRT("so"), BEDROCK("so"), COBBLESTONE("so"), OAK_PLANKS("so"), OAK_LOG("soX"),
    BASALT("soX"), NETHERRACK("so"), END_STONE("so"), SAND("so"), OBSIDIAN("so"), CRYING_OBSIDIAN("so"), GLOWSTONE("so"),
    BLACK_CONCRETE("so"), REDSTONE_BLOCK("so"), REDSTONE_LAMP("so"), NOTE_BLOCK("so"), LODESTONE("so"), MAGMA_BLOCK("so"),
    RESPAWN_ANCHOR("so"), TNT("so"), BEACON("s"), GLASS("s"), BARRIER("s"), DAYLIGHT_DETECTOR("s"), CACTUS("s"),
    CAMPFIRE("sW"), SOUL_CAMPFIRE("sW"), LANTERN("sW"), SOUL_LANTERN("sW"), CHEST("sW"), GRAY_STAINED_GLASS_PANE("sW"),
    IRON_BARS("sW"), OAK_FENCE("sW"), RED_BED("s"), WHITE_BED("s"), PLAYER_HEAD("s"),
    OAK_DOOR("sD"), SPRUCE_DOOR("sD"), BIRCH_DOOR("sD"), DARK_OAK_DOOR("sD"), IRON_DOOR("sD"),
    REPEATER(""), LEVER(""), TORCH(""), REDSTONE_TORCH(""), OAK_SAPLING(""), SWEET_BERRY_BUSH(""), POWDER_SNOW(""),
    SHORT_GRASS("r"), SNOW("r"), FIRE("r"), SOUL_FIRE("r"), WATER("rL"), LAVA("rL"),
    NETHER_PORTAL("X"), END_PORTAL(""), END_GATEWAY(""),
    ARROW("i"), BLAZE_POWDER("i"), CLOCK("i"), COMPASS("i"), RECOVERY_COMPASS("i"), ENDER_EYE("i"), ENDER_PEARL("i"),
    EXPERIENCE_BOTTLE("i"), FIREWORK_STAR("i"), FLINT_AND_STEEL("i", 64), SHEARS("i", 238), DIAMOND_PICKAXE("i", 1561),
    GRAY_DYE("i"), LIME_DYE("i"), BUCKET("i"), WATER_BUCKET("i"), LAVA_BUCKET("i"), LEAD("i"), MAP("i"), NAME_TAG("i"),
    NETHER_STAR("i"), SPYGLASS("i"), WRITABLE_BOOK("i"), BOOK("i"), PAPER("i"), CARROT("i"), WHEAT("i"), BONE("i"), BEEF("i");

    private final String flags;
    private final short durability;

    Material(String flags) { this(flags, 0); }
    Material(String flags, int durability) { this.flags = flags; this.durability = (short) durability; }

    private boolean has(char flag) { return flags.indexOf(flag) >= 0; }
    public boolean isAir() { return has('a'); }
    public boolean isSolid() { return has('s'); }
    public boolean isOccluding() { return has('o'); }
    public boolean isBlock() { return !has('i'); }
    public boolean isReplaceableKind() { return has('r'); }
    /**
     * blockShape has no Bukkit counterpart; it checks the shape letters in the fixed order D, X,
     * L, W and gives a space when none is set.
     */
    public char blockShape() { return has('D') ? 'D' : has('X') ? 'X' : has('L') ? 'L' : has('W') ? 'W' : ' '; }
    public short getMaxDurability() { return durability; }
    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return StandData.of(this);
    }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /**
     * Only the constants listed in this stub exist, so this returns null for any other material
     * name that Bukkit would match.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
