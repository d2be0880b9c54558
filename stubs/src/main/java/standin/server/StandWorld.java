// Stand-in of Paper/Bukkit for the console server: a flat world (stone up to y 63, air above) kept as a map of changed blocks.
package standin.server;

import io.papermc.paper.block.fluid.FluidData;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

public final class StandWorld implements World {
    public record Pos(int x, int y, int z) {
        public Pos at(BlockFace f) { return new Pos(x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
    }
    static final int VIEW = 6;

    private final StandServer server;
    private final String name;
    private final Environment environment;
    private final UUID uid;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<Pos, Location> gatewayExits = new HashMap<>();
    private final Set<Pos> portals = new HashSet<>();
    private final List<StandEntity> entities = new ArrayList<>();
    private final Set<Long> loaded = new HashSet<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final Map<Pos, Long> fluidUpdates = new LinkedHashMap<>();
    private final Border border = new Border();
    private final StandLevel level = new StandLevel(this);
    private final Location spawn;
    private long now;

    StandWorld(StandServer server, String name, Environment environment) {
        this.server = server; this.name = name; this.environment = environment;
        // The UID is derived from the name, so a world of the same name always gets the same UID;
        // a real server keeps a random one in the world folder's uid.dat.
        uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        spawn = new Location(this, 0.5, 64, 0.5);
    }

    public StandServer server() { return server; }
    public StandLevel getHandle() { return level; }
    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public NamespacedKey getKey() {
        if (name.equals("world")) return NamespacedKey.minecraft("overworld");
        if (name.equals("world_nether")) return NamespacedKey.minecraft("the_nether");
        if (name.equals("world_the_end")) return NamespacedKey.minecraft("the_end");
        return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    @Override public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    @Override public int getLogicalHeight() { return environment == Environment.NETHER ? 128 : getMaxHeight() - getMinHeight(); }
    @Override public String toString() { return "StandWorld{name=" + name + "}"; }

    // ---- blocks
    BlockData data(int x, int y, int z) {
        BlockData d = blocks.get(new Pos(x, y, z));
        return d != null ? d.clone() : natural(x, y, z).createBlockData();
    }
    Material type(int x, int y, int z) {
        BlockData d = blocks.get(new Pos(x, y, z));
        return d != null ? d.getMaterial() : natural(x, y, z);
    }
    /** Flat stone up to y 63; the End has only its main island (80 blocks round 0 0) and void beyond. */
    private Material natural(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        return y > 63 || environment == Environment.THE_END && x * x + z * z > 80 * 80 ? Material.AIR : Material.STONE;
    }

    /** Sets a block; with physics, portal blocks that lost their frame vanish and fluids next to it flow. */
    public void set(int x, int y, int z, BlockData data, boolean physics) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        Pos p = new Pos(x, y, z);
        if (data.equals(natural(x, y, z).createBlockData())) blocks.remove(p); else blocks.put(p, data.clone());
        if (data.getMaterial() == Material.NETHER_PORTAL) portals.add(p); else portals.remove(p);
        if (data.getMaterial() != Material.END_GATEWAY) gatewayExits.remove(p);
        loadChunk(x >> 4, z >> 4);
        if (isFluid(data)) scheduleFluid(p, data.getMaterial());
        if (!physics) return;
        for (BlockFace f : FACES) {
            Pos n = p.at(f);
            Material m = type(n.x, n.y, n.z);
            if (m == Material.NETHER_PORTAL) checkPortal(n);
            else if (m == Material.WATER || m == Material.LAVA) scheduleFluid(n, m);
        }
    }
    static final BlockFace[] FACES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN};
    private static boolean isFluid(BlockData d) { return d.getMaterial() == Material.WATER || d.getMaterial() == Material.LAVA; }

    private void checkPortal(Pos p) {
        if (!(data(p.x, p.y, p.z) instanceof Orientable o)) return;
        BlockFace[] need = o.getAxis() == org.bukkit.Axis.X
                ? new BlockFace[]{BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN}
                : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.UP, BlockFace.DOWN};
        for (BlockFace f : need) {
            Pos n = p.at(f);
            Material m = type(n.x, n.y, n.z);
            if (m != Material.OBSIDIAN && m != Material.NETHER_PORTAL) { set(p.x, p.y, p.z, Material.AIR.createBlockData(), true); return; }
        }
    }
    Set<Pos> portalBlocks() { return portals; }
    Location gatewayExit(int x, int y, int z) { Location l = gatewayExits.get(new Pos(x, y, z)); return l == null ? null : l.clone(); }
    void gatewayExit(int x, int y, int z, Location exit) { gatewayExits.put(new Pos(x, y, z), exit == null ? null : exit.clone()); }

    private void scheduleFluid(Pos p, Material m) {
        fluidUpdates.putIfAbsent(p, now + (m == Material.WATER ? 5 : environment == Environment.NETHER ? 10 : 30));
    }
    private void flow(Pos p) {
        BlockData d = data(p.x, p.y, p.z);
        if (!(d instanceof Levelled fluid)) return;
        Material m = d.getMaterial();
        int level = fluid.getLevel(), max = m == Material.WATER || environment == Environment.NETHER ? 7 : 3;
        boolean down = flowInto(p, p.at(BlockFace.DOWN), m, 8);
        if (down && level != 0) return;
        int next = level >= 8 ? 1 : level + 1;
        if (next > max) return;
        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) flowInto(p, p.at(f), m, next);
    }
    private boolean flowInto(Pos from, Pos to, Material fluid, int level) {
        Material there = type(to.x, to.y, to.z);
        if (!(there.isAir() || there.isReplaceableKind() && there != Material.WATER && there != Material.LAVA) || there == Material.VOID_AIR) return false;
        BlockFromToEvent event = new BlockFromToEvent(getBlockAt(from.x, from.y, from.z), getBlockAt(to.x, to.y, to.z));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        Levelled data = (Levelled) fluid.createBlockData();
        data.setLevel(level);
        set(to.x, to.y, to.z, data, true);
        return true;
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandBlock(this, x, y, z); }
    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            Material m = type(x, y, z);
            if (m.isSolid() || m == Material.WATER || m == Material.LAVA) return y;
        }
        return getMinHeight();
    }
    @Override public Biome getBiome(int x, int y, int z) {
        // Gives one biome per environment, whatever the position; Paper returns the biome stored
        // at that spot.
        return switch (environment) { case NETHER -> Biome.NETHER_WASTES; case THE_END -> Biome.THE_END; default -> Biome.PLAINS; };
    }
    @Override public FluidData getFluidData(int x, int y, int z) {
        BlockData d = data(x, y, z);
        if (d instanceof Levelled l && isFluid(d)) return new Fluid(l.getLevel() == 0 ? 8 : l.getLevel() >= 8 ? 8 : 8 - l.getLevel(), l.getLevel() == 0);
        if (d instanceof Waterlogged w && w.isWaterlogged()) return new Fluid(8, true);
        return new Fluid(0, false);
    }
    record Fluid(int getLevel, boolean isSource) implements FluidData {
        @Override public Fluid clone() { return this; }
    }

    // ---- chunks
    private static long chunkKey(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }
    @Override public Chunk getChunkAt(int x, int z) { loadChunk(x, z); return new StandChunk(this, x, z); }
    /**
     * Completes at once and ignores the generate flag, so a chunk is always returned; in Paper,
     * generate false gives null for a chunk that has not been generated yet.
     */
    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) { return CompletableFuture.completedFuture(getChunkAt(x, z)); }
    void loadChunk(int x, int z) { loaded.add(chunkKey(x, z)); }
    @Override public boolean isChunkLoaded(int x, int z) { return loaded.contains(chunkKey(x, z)) || tickets.containsKey(chunkKey(x, z)) || held(x, z); }
    private boolean held(int x, int z) {
        int sx = spawn.getBlockX() >> 4, sz = spawn.getBlockZ() >> 4;
        if (Math.abs(x - sx) <= 2 && Math.abs(z - sz) <= 2) return true;
        for (StandEntity e : entities)
            if (e instanceof StandPlayer p && Math.abs((p.loc().getBlockX() >> 4) - x) <= VIEW && Math.abs((p.loc().getBlockZ() >> 4) - z) <= VIEW) return true;
        return false;
    }
    @Override public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Chunk tickets need an enabled plug-in");
        return tickets.computeIfAbsent(chunkKey(x, z), k -> new HashSet<>()).add(plugin);
    }
    /** The plug-in chunk tickets held here, counted per plug-in, or "none". */
    public String pluginTickets() {
        Map<String, Integer> count = new java.util.TreeMap<>();
        for (Set<Plugin> set : tickets.values()) for (Plugin p : set) count.merge(p.getName(), 1, Integer::sum);
        return count.isEmpty() ? "none" : count.toString();
    }
    @Override public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> set = tickets.get(chunkKey(x, z));
        boolean removed = set != null && set.remove(plugin);
        if (set != null && set.isEmpty()) tickets.remove(chunkKey(x, z));
        return removed;
    }

    // ---- rules, spawn, border
    @Override @SuppressWarnings("unchecked") public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.getOrDefault(rule, rule.getDefaultValue()); }
    @Override public <T> boolean setGameRule(GameRule<T> rule, T value) {
        if (rule == null || value == null || !rule.getType().isInstance(value)) return false;
        rules.put(rule, value);
        return true;
    }
    /** The game rules are kept in <server folder>/<world>/gamerules.properties, as a server keeps them in its level data. */
    private java.nio.file.Path rulesFile() { return server.folder().resolve(name).resolve("gamerules.properties"); }
    void loadRules() throws java.io.IOException {
        if (!java.nio.file.Files.exists(rulesFile())) return;
        java.util.Properties saved = new java.util.Properties();
        try (var in = java.nio.file.Files.newBufferedReader(rulesFile())) { saved.load(in); }
        for (String key : saved.stringPropertyNames()) {
            GameRule<?> rule = GameRule.getByName(key);
            if (rule != null) rules.put(rule, rule.getType() == Integer.class ? (Object) Integer.valueOf(saved.getProperty(key)) : Boolean.valueOf(saved.getProperty(key)));
        }
    }
    void saveRules() throws java.io.IOException {
        java.util.Properties saved = new java.util.Properties();
        rules.forEach((rule, value) -> saved.setProperty(rule.getName(), value.toString()));
        java.nio.file.Files.createDirectories(rulesFile().getParent());
        try (var out = java.nio.file.Files.newBufferedWriter(rulesFile())) { saved.store(out, null); }
    }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public Border getWorldBorder() { return border; }

    /** The border (also the server-internal one: clampToBounds for the portal forcer). */
    public final class Border implements WorldBorder {
        /** The default border: 59999968 blocks wide, centred on 0 0. */
        private static final double R = 29999984;

        /**
         * The border's size and centre are fixed at the defaults here; Paper checks against the
         * border's current size and centre.
         */
        @Override public boolean isInside(Location l) { return l.getX() >= -R && l.getX() < R && l.getZ() >= -R && l.getZ() < R; }
        public net.minecraft.core.BlockPos clampToBounds(double x, double y, double z) {
            return new net.minecraft.core.BlockPos((int) Math.floor(Math.clamp(x, -R, R - 1)), (int) Math.floor(y), (int) Math.floor(Math.clamp(z, -R, R - 1)));
        }
    }

    // ---- entities
    void add(StandEntity e) { if (!entities.contains(e)) entities.add(e); }
    void remove(StandEntity e) { entities.remove(e); }
    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StandEntity e : entities) if (e instanceof StandPlayer p) out.add(p);
        return out;
    }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }
    @Override public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> out = new ArrayList<>();
        for (StandEntity e : entities) if (e.getBoundingBox().overlaps(box) || box.contains(e.loc().toVector())) out.add(e);
        return out;
    }
    @Override public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        return getNearbyEntities(BoundingBox.of(l.toVector(), x, y, z));
    }
    @Override public <T extends Entity> T spawn(Location location, Class<T> type) { return spawn(location, type, null); }
    @Override public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T e = type.cast(StandEntities.create(type));
        StandEntity se = (StandEntity) e;
        Location at = location.clone();
        at.setWorld(this);
        se.place(at);
        if (function != null) function.accept(e);
        add(se);
        return e;
    }
    @Override public void playSound(Location l, String sound, float volume, float pitch) {
        for (Player p : getPlayers()) if (p.getLocation().distanceSquared(l) <= Math.pow(16 * Math.max(1, volume), 2)) p.playSound(l, sound, volume, pitch);
    }
    @Override public void spawnParticle(Particle particle, Location l, int count, double ox, double oy, double oz, double extra) {
        for (Player p : getPlayers()) if (p.getLocation().distanceSquared(l) <= 32 * 32) p.spawnParticle(particle, l, count, ox, oy, oz, extra);
    }

    // ---- ticks
    void tick(long tick) {
        now = tick;
        for (StandEntity e : new ArrayList<>(entities)) if (!e.isDead()) e.tick();
        for (StandEntity e : new ArrayList<>(entities)) if (!e.isDead() && !(e instanceof StandPlayer)) e.drift();
        List<Pos> due = new ArrayList<>();
        fluidUpdates.forEach((p, t) -> { if (t <= tick) due.add(p); });
        due.forEach(fluidUpdates::remove);
        due.forEach(this::flow);
        for (StandEntity e : new ArrayList<>(entities)) if (e instanceof StandPlayer p) StandPortals.contact(p);
        if (tick % 200 == 0) loaded.removeIf(k -> !held((int) (k >> 32), (int) (long) k));
    }
}
