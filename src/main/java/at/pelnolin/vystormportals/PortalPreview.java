package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.packet.ClientBiomesInterface;
import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.BlockView;
import Vystorm.vystorm_core.visual.HorizontalFrame;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;
import Vystorm.vystorm_core.visual.VisualsInterface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/**
 * Projects what lies behind a portal as clientside blocks for one player: blocks copied from the
 * destination, an optional casing around the opening and an optional dark shell, plus the destination's
 * biomes for the shown cells.
 */
final class PortalPreview implements PortalView.Window {

    private final VisualsInterface visuals;
    private final ClientBiomesInterface biomeViews;
    /** Blocks handed to the view per update. */
    static final int BLOCK_BUDGET = 512;
    /** How deep the view reaches behind the portal. */
    static final int VIEW_DEPTH = 16;
    /** Radius, in blocks, of the projected view. */
    static final int RADIUS = 8;
    /** Ticks between rereads of the live world. */
    static final int REFRESH = 10;
    private final Plugin owner;
    private final Player player;
    private final BlockView view;
    private Object key;
    private Point3 eye;
    /** Tick the block contents were last read from the live world. */
    private long sampled = Long.MIN_VALUE;
    private StableView lattice;
    private Map<BlockPosition, BlockData> fixed = Map.of();
    private Set<BlockPosition> shown = Set.of();
    /** Source blocks already read, reused until the next world sample — keeps re-aiming cheap. */
    private final Map<BlockPosition, BlockData> copied = new HashMap<>();
    /** Source cells that could not be read, remembered so they are not read again before the next sample. */
    private final Set<BlockPosition> missing = new HashSet<>();
    /** The biome quarts currently projected to the player, so the payload is only resent when they change. */
    private Set<BlockPosition> biomeQuarts = Set.of();
    private StructureRotation rotation;

    private Map<BlockPosition, BlockData> desired = Map.of();
    /** Occlusion verdicts per local cell, cleared with every world sample. */
    private final Map<BlockPosition, Boolean> solid = new HashMap<>();
    private final Material rim; // null: no casing around the opening
    private final Supplier<Material> shell; // re-read on every update, so a changed choice applies at once

    PortalPreview(API core, Plugin owner, Player player) {
        this(core, owner, player, Material.BLACK_CONCRETE);
    }

    PortalPreview(API core, Plugin owner, Player player, Material rim) {
        this(core, owner, player, rim, () -> null);
    }

    PortalPreview(API core, Plugin owner, Player player, Material rim, Supplier<Material> shell) {
        this.visuals = core.particle().visuals();
        this.biomeViews = core.packages().clientBiomes();
        this.owner = owner;
        this.player = player;
        this.rim = rim;
        this.shell = shell;
        this.view = visuals.open(owner, player);
    }

    @Override
    public boolean isClosed() {
        return view.isClosed();
    }

    @Override
    public boolean covers(BlockPosition p) {
        return view.covers(p);
    }

    /** Upright portal with an open aperture: every opening cell is shown as air. */
    @Override
    public void upright(ViewFrame entrance, ViewFrame destination, Point3 eye, Set<BlockPosition> opening,
        long tick) {
        BlockData air = Material.AIR.createBlockData();
        Map<BlockPosition, BlockData> open = new LinkedHashMap<>();
        for (BlockPosition p : opening) {
            open.put(p, air);
        }
        gate(entrance, destination, eye, open, tick);
    }

    /**
     * Upright portal whose opening cells show the given {@code shape}; the rim around the opening gets the
     * casing where no real occluding block stands, and the rest is copied from the destination.
     */
    @Override
    public void gate(ViewFrame entrance, ViewFrame destination, Point3 eye,
        Map<BlockPosition, BlockData> shape, long tick) {
        Set<BlockPosition> opening = shape.keySet();
        Material dark = shell.get();
        // The key is compared by value, so the window is rebuilt only when a frame, the opening
        // shape or the shell changes; String.valueOf keeps "no shell" a distinct key value.
        if (rekey(List.of(entrance, destination, Map.copyOf(shape), String.valueOf(dark)))) {
            Set<BlockPosition> border = PortalBorder.upright(entrance, opening);
            fixed = new LinkedHashMap<>();
            for (BlockPosition p : opening) {
                fixed.put(p, shape.get(p));
            }
            if (rim != null) {
                BlockData casing = rim.createBlockData();
                for (BlockPosition p : border) {
                    // Only cells without a real occluding block get the casing.
                    if (!realFrame(player.getWorld(), p)) {
                        // putIfAbsent keeps the opening's own shape data where a border cell is
                        // also an opening cell.
                        fixed.putIfAbsent(p, casing);
                    }
                }
            }

            // The lattice budget leaves room for the fixed opening and casing cells, so fixed plus
            // lattice stays within the 4096 cap applied in refresh.
            lattice = StableView.upright(entrance, RADIUS, VIEW_DEPTH, ViewShell.CELL_CAP - opening.size() - border.size(), dark != null);
            rotation = rotation(entrance, destination);
        }

        if (resample(eye, tick)) {
            refresh(eye, dark, Set.of(), destination.world(),
                point -> entrance.through(destination, point), false, opening);
        }
        view.replacePrioritized(desired, BLOCK_BUDGET);
    }

    @Override
    public void doorway(ViewFrame entrance, ViewFrame destination, Point3 eye,
        Set<BlockPosition> keep, long tick) {
        Material dark = shell.get();
        if (rekey(List.of(entrance, destination, Set.copyOf(keep), String.valueOf(dark)))) {
            fixed = new LinkedHashMap<>();
            // A doorway has no fixed cells, so the lattice gets the whole 4096.
            lattice = StableView.upright(entrance, RADIUS, VIEW_DEPTH, ViewShell.CELL_CAP, dark != null);
            rotation = rotation(entrance, destination);
        }

        if (resample(eye, tick)) {
            refresh(eye, dark, keep, destination.world(),
                point -> entrance.through(destination, point), true, Set.of());
        }
        view.replacePrioritized(desired, BLOCK_BUDGET);
    }

    @Override
    public boolean horizontal(HorizontalFrame entrance, HorizontalFrame destination, Point3 eye,
        Set<BlockPosition> opening, long tick) {
        Material dark = shell.get();
        if (rekey(List.of(entrance, destination, Set.copyOf(opening), String.valueOf(dark)))) {
            Set<BlockPosition> border = rim == null ? Set.of() : PortalBorder.horizontal(opening);
            fixed = new LinkedHashMap<>();
            if (rim != null) {
                BlockData casing = rim.createBlockData();
                for (BlockPosition p : border) {
                    if (!realFrame(player.getWorld(), p)) { // a real block already stands there
                        fixed.put(p, casing);
                    }
                }
            }
            lattice = StableView.horizontal(
                entrance, opening, RADIUS, VIEW_DEPTH, ViewShell.CELL_CAP - border.size(), dark != null);
            // Flat portals are never rotated; copy skips rotation while this is null.
            rotation = null;
        }

        // False only when the world was reread and every copied block is air; the view is then
        // left as it was. An update without a resample returns true.
        if (resample(eye, tick) && !refresh(eye, dark, Set.of(), destination.world(),
            point -> entrance.through(destination, point), false, opening)) {
            return false;
        }
        view.replacePrioritized(desired, BLOCK_BUDGET);
        return true;
    }

    /**
     * Any key change drops every cache and nulls the eye, so the next resample always counts as
     * due.
     */
    private boolean rekey(Object key) {
        if (key.equals(this.key)) {
            return false;
        }
        this.key = key;
        shown = Set.of();
        copied.clear();
        missing.clear();
        solid.clear();
        eye = null;
        sampled = Long.MIN_VALUE;
        biomeQuarts = Set.of();
        return true;
    }

    /** Forgets the cached world reads every {@link #REFRESH} ticks.
     * Returns whether the view has to be rebuilt: the eye moved or the world was resampled. */
    private boolean resample(Point3 eye, long tick) {
        // The eye is null whenever sampled is still Long.MIN_VALUE, so the subtraction, which
        // would overflow, only runs after a real sample. Sampled at tick 100, tick 109 is not due
        // and tick 110 is.
        boolean refreshDue = this.eye == null || tick - sampled >= REFRESH;
        if (!refreshDue && eye.equals(this.eye)) {
            return false;
        }
        if (refreshDue) {
            // Anything already read may have changed in the world since.
            copied.clear();
            missing.clear();
            solid.clear();
            sampled = tick;
        }
        this.eye = eye;
        return true;
    }

    /**
     * Rebuilds the desired window from block data copied from the target world.
     *
     * @return whether any copied destination block is not air
     */
    private boolean refresh(Point3 eye, Material dark, Set<BlockPosition> keep, UUID target,
        Function<Point3, Point3> transform, boolean doorway, Set<BlockPosition> opening) {
        World own = player.getWorld();
        World source = Bukkit.getWorld(target);
        BoundingBox body = player.getBoundingBox();
        // Fixed, kept, unloaded and body-overlapping cells are never picked; occlusion verdicts
        // are cached in solid until the next world sample.
        Set<BlockPosition> chosen = lattice.select(
            eye, shown,
            cell -> fixed.containsKey(cell) || keep.contains(cell)
                || !sendable(own, cell) || inside(body, cell),
            cell -> solid.computeIfAbsent(cell, q -> hides(own, q, opening, keep)));

        // Null when there is no shell: shell cells and unreadable cells are then left out
        // entirely.
        BlockData block = dark == null ? null : dark.createBlockData();
        BlockData air = Material.AIR.createBlockData();
        // Fixed cells go in first, so the opening and casing are present whatever the lattice
        // picks.
        Map<BlockPosition, BlockData> blocks = new LinkedHashMap<>(fixed);
        Set<BlockPosition> kept = new LinkedHashSet<>();
        boolean any = false;
        for (BlockPosition p : chosen) {
            BlockData data;
            if (lattice.shell(p)) {
                data = block;
            } else {
                data = copied.get(p);
                // A cell recorded as missing is not read again until the next sample, but still
                // falls back to the shell below.
                if (data == null && !missing.contains(p)) {
                    data = copy(source, p, transform, doorway, air);
                    if (data == null) {
                        missing.add(p);
                    } else {
                        copied.put(p, data);
                    }
                }
                if (data == null) {
                    data = block;
                } else if (!air(data.getMaterial())) {
                    any = true;
                }
            }
            if (data == null) {
                continue;
            }
            blocks.put(p, data);
            kept.add(p);
        }
        shown = kept;
        // Opening cells come first, then by distance to the eye, so the cap below and the
        // per-update budget drop the farthest cells.
        desired = prioritize(blocks, opening, eye);
        if (desired.size() > ViewShell.CELL_CAP) {
            // Keep at most 4096 blocks, the highest priority first.
            Map<BlockPosition, BlockData> capped = new LinkedHashMap<>();
            for (Map.Entry<BlockPosition, BlockData> e : desired.entrySet()) {
                if (capped.size() == ViewShell.CELL_CAP) {
                    break;
                }
                capped.put(e.getKey(), e.getValue());
            }
            desired = capped;
        }
        // The client stores biomes in 4x4x4 quarts, so project one biome per shown quart.
        Set<BlockPosition> quarts = new HashSet<>();
        for (BlockPosition p : desired.keySet()) {
            // Masking with ~3 rounds down to a multiple of 4, negatives included: 5 gives 4, -1
            // gives -4.
            quarts.add(new BlockPosition(p.x() & ~3, p.y() & ~3, p.z() & ~3));
        }
        // The biome payload goes out only when the set of quarts changes; with no destination
        // world an empty map is projected.
        if (!quarts.equals(biomeQuarts)) {
            biomeQuarts = quarts;
            Map<BlockPosition, NamespacedKey> biomes = new LinkedHashMap<>();
            if (source != null) {
                for (BlockPosition quart : quarts) {
                    // Sample the quart's centre, carried through the portal into the destination.
                    BlockPosition sample = BlockPosition.containing(
                        transform.apply(new Point3(quart.x() + 2, quart.y() + 2, quart.z() + 2)));
                    if (sample.y() >= source.getMinHeight() && sample.y() < source.getMaxHeight()
                        && source.isChunkLoaded(sample.x() >> 4, sample.z() >> 4)) {
                        Object biome = source.getBiome(sample.x(), sample.y(), sample.z());
                        // Only biomes with a namespaced key are projected; the other quarts are
                        // left out of the map.
                        if (biome instanceof Keyed keyed) {
                            biomes.put(quart, keyed.getKey());
                        }
                    }
                }
            }
            biomeViews.project(owner, player, biomes);
        }
        return any;
    }

    /** Whether {@code p} blocks sight in the player's world: casing cells by their material, loaded world
     * cells by their block. Opening, kept and unloaded cells never hide. */
    private boolean hides(World world, BlockPosition p, Set<BlockPosition> opening, Set<BlockPosition> keep) {
        // Opening and kept cells must stay see-through, or the lattice would never look past them.
        if (opening.contains(p) || keep.contains(p)) {
            return false;
        }
        BlockData rimData = fixed.get(p);
        if (rimData != null) {
            return occluding(rimData.getMaterial());
        }
        if (!sendable(world, p)) {
            return false;
        }
        return occluding(world.getBlockAt(p.x(), p.y(), p.z()).getType());
    }

    /** Whether a real occluding block stands at {@code p}. A cell that cannot be read is not assumed
     * solid. */
    private static boolean realFrame(World world, BlockPosition p) {
        // A missing world or unreadable cell counts as no frame, so the casing is drawn there.
        if (world == null || !sendable(world, p)) {
            return false;
        }
        try {
            Material m = world.getBlockAt(p.x(), p.y(), p.z()).getType();
            return m != null && m.isOccluding();
        } catch (RuntimeException | LinkageError unknown) {
            // Unreadable: report no frame.
            return false;
        }
    }

    /** Whether {@code m} fills its cell for sight. */
    private static boolean occluding(Material m) {
        if (m == null) {
            // The opposite default to realFrame: for sight, an unknown material blocks.
            return true;
        }
        try {
            return m.isOccluding();
        } catch (RuntimeException | LinkageError unknown) {
            // Unanswerable: treated as solid.
            return true;
        }
    }

    /**
     * Reads the source block for destination cell {@code p}.
     *
     * @return what to show there; {@code null} when the destination or the source cell cannot be read
     */
    private BlockData copy(World source, BlockPosition p, Function<Point3, Point3> transform,
        boolean doorway, BlockData air) {
        if (source == null) {
            return null;
        }
        // The cell centre is carried through the portal and the destination block containing it is
        // read.
        BlockPosition s = BlockPosition.containing(transform.apply(p.centre()));
        if (!sendable(source, s)) {
            return null; // not loaded
        }
        // Rotation below works on this clone.
        BlockData data = source.getBlockAt(s.x(), s.y(), s.z()).getBlockData().clone();
        Material m = data.getMaterial();
        // Portal blocks, and doors when looking through a doorway, are shown as air.
        if (m == Material.NETHER_PORTAL
            || doorway && Tag.DOORS.isTagged(m)) {
            return air;
        }
        if (hidden(m)) {
            // Buried blocks are shown as their surroundings.
            BlockData fill = buriedFill(source, s);
            if (fill != null) {
                return fill;
            }
        }
        if (rotation != null && rotation != StructureRotation.NONE) {
            try {
                data.rotate(rotation);
            } catch (LinkageError old) {
                // Rotation unsupported: carry on unrotated.
                rotation = null;
            }
        }
        return data;
    }

    /** Whether the material is any kind of air. */
    static boolean air(Material m) {
        return m == Material.AIR || m == Material.CAVE_AIR || m == Material.VOID_AIR;
    }

    static StructureRotation rotation(ViewFrame entrance, ViewFrame destination) {
        // Equal facings give 2, a half turn. floorMod keeps the result in 0..3: entrance 0 and
        // destination 3 give floorMod(-1, 4) = 3, a counterclockwise quarter turn.
        return switch (Math.floorMod(entrance.quarterTurns() - destination.quarterTurns() + 2, 4)) {
            case 1 -> StructureRotation.CLOCKWISE_90;
            case 2 -> StructureRotation.CLOCKWISE_180;
            case 3 -> StructureRotation.COUNTERCLOCKWISE_90;
            default -> StructureRotation.NONE;
        };
    }

    /** Whether the chunk is loaded AND the cell is within the world's height range. */
    private static boolean sendable(World world, BlockPosition p) {
        // The shift by 4 floors negatives, so x = -1 lies in chunk -1.
        return p.y() >= world.getMinHeight() && p.y() < world.getMaxHeight()
            && world.isChunkLoaded(p.x() >> 4, p.z() >> 4);
    }

    /** Whether the cell overlaps the player's body, widened by a margin of 0.2 blocks. */
    static boolean inside(BoundingBox body, BlockPosition p) {
        if (body == null) {
            return false;
        }
        double m = 0.2;
        // Strict comparisons: a cell that only touches the widened box does not count as inside.
        return p.x() < body.getMaxX() + m && p.x() + 1 > body.getMinX() - m
            && p.y() < body.getMaxY() + m && p.y() + 1 > body.getMinY() - m
            && p.z() < body.getMaxZ() + m && p.z() + 1 > body.getMinZ() - m;
    }

    /**
     * Replaces {@linkplain #hidden(Material) hidden} blocks with a fill taken from around their source
     * position, at the same position.
     */
    static void maskBuried(Map<BlockPosition, BlockData> blocks, World world, Function<Point3, Point3> transform) {
        // Values are replaced in place and keys stay; entries whose fill is null keep their block.
        for (Map.Entry<BlockPosition, BlockData> e : blocks.entrySet()) {
            if (!hidden(e.getValue().getMaterial())) {
                continue;
            }
            BlockPosition s = BlockPosition.containing(transform.apply(e.getKey().centre()));
            BlockData fill = buriedFill(world, s);
            if (fill != null) {
                e.setValue(fill);
            }
        }
    }

    /**
     * Whether {@code material} is one of the blocks not shown through a portal while buried: ores, ancient
     * debris, spawners and budding amethyst.
     */
    static boolean hidden(Material material) {
        String name = material.name();
        // The suffix covers every ore variant, deepslate and nether ones included.
        return name.endsWith("_ORE")
            || name.equals("ANCIENT_DEBRIS")
            || name.equals("SPAWNER")
            || name.equals("TRIAL_SPAWNER")
            || name.equals("BUDDING_AMETHYST");
    }

    /**
     * The block to draw over a hidden one when all six neighbours are loaded and occluding: the most common
     * non-hidden neighbour, or stone when every neighbour is hidden. {@code null} when the block is not buried.
     */
    private static BlockData buriedFill(World world, BlockPosition s) {
        int[][] around = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        Map<Material, Integer> count = new HashMap<>();
        BlockData best = null;
        int most = 0;
        for (int[] d : around) {
            int x = s.x() + d[0];
            int y = s.y() + d[1];
            int z = s.z() + d[2];
            // Any neighbour below the floor, at or above the ceiling, or in an unloaded chunk
            // gives up on the whole fill.
            if (y < world.getMinHeight() || y >= world.getMaxHeight() || !world.isChunkLoaded(x >> 4, z >> 4)) {
                return null; // an unloaded neighbour could be anything
            }
            Block block = world.getBlockAt(x, y, z);
            // An exposed block is not buried and is shown as it is.
            if (!block.getType().isOccluding()) {
                return null;
            }
            if (!hidden(block.getType())) {
                // A strict comparison: on a tie, the material that reached that count first in the
                // +x, -x, +y, -y, +z, -z order wins.
                int n = count.merge(block.getType(), 1, Integer::sum);
                // The most common surrounding block wins.
                if (n > most) {
                    most = n;
                    best = block.getBlockData();
                }
            }
        }
        // Stone only when all six neighbours are themselves hidden.
        return best == null ? Material.STONE.createBlockData() : best.clone();
    }

    static Map<BlockPosition, BlockData> prioritize(Map<BlockPosition, BlockData> blocks,
        Set<BlockPosition> opening, Point3 eye) {
        List<BlockPosition> positions = new ArrayList<>(blocks.keySet());
        positions.sort(Comparator
            .comparingInt((BlockPosition pos) -> opening.contains(pos) ? 0 : 1)
            .thenComparingDouble(pos -> pos.centre().distanceSquared(eye)));
        Map<BlockPosition, BlockData> result = new LinkedHashMap<>();
        for (BlockPosition p : positions) {
            result.put(p, blocks.get(p));
        }
        return result;
    }

    @Override
    public void close() {
        // Removes every clientside block this window placed.
        view.close();
        // The player keeps the world's own biomes once the window is down.
        biomeViews.clearProjection(owner, player);
    }
}
