// Stand-in of Paper/Bukkit for the console server: block data (material plus door, axis, level and waterlogged states).
package standin.server;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.structure.StructureRotation;

public class StandData implements BlockData {
    protected final Material material;

    StandData(Material material) { this.material = material; }

    public static BlockData of(Material m) {
        return switch (m.blockShape()) {
            case 'D' -> new DoorData(m);
            case 'X' -> new AxisData(m);
            case 'L' -> new FluidData(m);
            case 'W' -> new WetData(m);
            default -> new StandData(m);
        };
    }
    /** Parses "minecraft:oak_door[half=upper,open=true]" (the namespace and the states are optional). */
    public static BlockData parse(String text) {
        int open = text.indexOf('[');
        Material m = Material.matchMaterial(open < 0 ? text : text.substring(0, open));
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block " + text);
        StandData data = (StandData) of(m);
        if (open >= 0) {
            // A missing closing bracket is accepted here, and a repeated state simply overwrites
            // the earlier one; the game's own block-state parser rejects both.
            String body = text.substring(open + 1, text.endsWith("]") ? text.length() - 1 : text.length());
            for (String pair : body.split(",")) {
                if (pair.isBlank()) continue;
                String[] kv = pair.split("=", 2);
                if (kv.length != 2 || !data.set(kv[0].trim().toLowerCase(Locale.ROOT), kv[1].trim().toLowerCase(Locale.ROOT)))
                    throw new IllegalArgumentException("Bad state " + pair + " for " + m);
            }
        }
        return data;
    }

    protected void states(Map<String, String> out) {}
    protected boolean set(String key, String value) { return false; }
    @Override public Material getMaterial() { return material; }
    @Override public String getAsString() {
        Map<String, String> states = new LinkedHashMap<>();
        states(states);
        StringBuilder s = new StringBuilder(material.getKey().toString());
        if (!states.isEmpty()) {
            s.append('[');
            states.forEach((k, v) -> s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            s.append(']');
        }
        return s.toString();
    }
    @Override public void rotate(StructureRotation rotation) {}
    @Override public StandData clone() {
        try { return (StandData) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof StandData d && d.getClass() == getClass() && d.getAsString().equals(getAsString()); }
    @Override public int hashCode() { return getAsString().hashCode(); }
    @Override public String toString() { return getAsString(); }

    static String low(Enum<?> e) { return e.name().toLowerCase(Locale.ROOT); }
    static <E extends Enum<E>> E up(Class<E> type, String v) { return Enum.valueOf(type, v.toUpperCase(Locale.ROOT)); }

    public static class DoorData extends StandData implements Door {
        private Half half = Half.BOTTOM;
        private BlockFace facing = BlockFace.NORTH;
        private Hinge hinge = Hinge.LEFT;
        private boolean open;

        DoorData(Material m) { super(m); }
        @Override public Half getHalf() { return half; }
        @Override public void setHalf(Half half) { this.half = half; }
        @Override public BlockFace getFacing() { return facing; }
        @Override public void setFacing(BlockFace facing) {
            if (facing.getModY() != 0) throw new IllegalArgumentException("Invalid face " + facing + " for a door");
            this.facing = facing;
        }
        @Override public Hinge getHinge() { return hinge; }
        @Override public boolean isOpen() { return open; }
        @Override public void setOpen(boolean open) { this.open = open; }
        @Override protected void states(Map<String, String> out) {
            // Only these four states are written; a real door also carries a powered state, so
            // strings from the game show one more entry.
            out.put("facing", low(facing)); out.put("half", half == Half.TOP ? "upper" : "lower");
            out.put("hinge", low(hinge)); out.put("open", String.valueOf(open));
        }
        @Override protected boolean set(String key, String v) {
            try {
                switch (key) {
                    case "facing" -> setFacing(up(BlockFace.class, v));
                    // Any half other than upper or top reads as lower, where the game rejects an
                    // unknown value; the same goes for open, where anything but true means false.
                    case "half" -> half = v.equals("upper") || v.equals("top") ? Half.TOP : Half.BOTTOM;
                    case "hinge" -> hinge = up(Hinge.class, v);
                    case "open" -> open = Boolean.parseBoolean(v);
                    default -> { return false; }
                }
                return true;
            } catch (IllegalArgumentException e) { return false; }
        }
        @Override public void rotate(StructureRotation r) {
            for (int i = switch (r) { case NONE -> 0; case CLOCKWISE_90 -> 1; case CLOCKWISE_180 -> 2; case COUNTERCLOCKWISE_90 -> 3; }; i > 0; i--)
                facing = switch (facing) { case NORTH -> BlockFace.EAST; case EAST -> BlockFace.SOUTH; case SOUTH -> BlockFace.WEST; default -> BlockFace.NORTH; };
        }
    }

    public static class AxisData extends StandData implements Orientable {
        private Axis axis;

        AxisData(Material m) { super(m); axis = m == Material.NETHER_PORTAL ? Axis.X : Axis.Y; }
        @Override public Axis getAxis() { return axis; }
        @Override public void setAxis(Axis axis) {
            if (material == Material.NETHER_PORTAL && axis == Axis.Y) throw new IllegalArgumentException("Invalid axis Y for a nether portal");
            this.axis = axis;
        }
        @Override protected void states(Map<String, String> out) { out.put("axis", low(axis)); }
        @Override protected boolean set(String key, String v) {
            try { if (!key.equals("axis")) return false; setAxis(up(Axis.class, v)); return true; } catch (IllegalArgumentException e) { return false; }
        }
        @Override public void rotate(StructureRotation r) {
            if ((r == StructureRotation.CLOCKWISE_90 || r == StructureRotation.COUNTERCLOCKWISE_90) && axis != Axis.Y) axis = axis == Axis.X ? Axis.Z : Axis.X;
        }
    }

    public static class FluidData extends StandData implements Levelled {
        private int level;

        FluidData(Material m) { super(m); }
        @Override public int getLevel() { return level; }
        @Override public void setLevel(int level) {
            if (level < 0 || level > 15) throw new IllegalArgumentException("Level out of range: " + level);
            this.level = level;
        }
        @Override protected void states(Map<String, String> out) { out.put("level", String.valueOf(level)); }
        @Override protected boolean set(String key, String v) {
            try { if (!key.equals("level")) return false; setLevel(Integer.parseInt(v)); return true; } catch (IllegalArgumentException e) { return false; }
        }
    }

    public static class WetData extends StandData implements Waterlogged {
        private boolean wet;

        WetData(Material m) { super(m); }
        @Override public boolean isWaterlogged() { return wet; }
        @Override protected void states(Map<String, String> out) { out.put("waterlogged", String.valueOf(wet)); }
        /**
         * Any value but true gives false, unlike the game, which rejects values other than true
         * and false.
         */
        @Override protected boolean set(String key, String v) { if (!key.equals("waterlogged")) return false; wet = Boolean.parseBoolean(v); return true; }
    }
}
