// Stand-in of Paper/Bukkit for the console server: vanilla portals done plainly (lighting a frame, nether and end travel, the forcer).
package standin.server;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.bukkit.Axis;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.world.PortalCreateEvent;

public final class StandPortals {
    private StandPortals() {}

    private static boolean empty(Block b) { Material m = b.getType(); return m.isAir() || m == Material.FIRE || m == Material.SOUL_FIRE; }
    private static boolean obsidian(Block b) { return b.getType() == Material.OBSIDIAN; }

    /** Flint and steel on a face: a portal when the spot is inside an obsidian frame (PortalCreateEvent FIRE first), else fire. */
    static void light(StandPlayer player, Block clicked, BlockFace face) {
        // No BlockIgniteEvent is fired before the portal or the fire appears, unlike Paper, which
        // fires one for flint and steel first.
        Block spot = clicked.getRelative(face);
        if (!spot.getType().isAir()) return;
        for (Axis axis : new Axis[]{Axis.X, Axis.Z}) {
            List<Block> inside = frame(spot, axis);
            if (inside == null) continue;
            List<BlockState> states = new ArrayList<>();
            for (Block b : inside) {
                BlockState s = b.getState();
                Orientable d = (Orientable) Material.NETHER_PORTAL.createBlockData();
                d.setAxis(axis);
                s.setBlockData(d);
                states.add(s);
            }
            PortalCreateEvent event = new PortalCreateEvent(states, spot.getWorld(), player, PortalCreateEvent.CreateReason.FIRE);
            StandServer.get().getPluginManager().callEvent(event);
            if (!event.isCancelled()) for (BlockState s : event.getBlocks()) s.update(true, false);
            return;
        }
        if (spot.getRelative(BlockFace.DOWN).getType().isSolid()) spot.setType(Material.FIRE);
    }
    /** The inside of a complete obsidian frame (2-21 wide, 3-21 high) around the spot, or null. */
    static List<Block> frame(Block spot, Axis axis) {
        int dx = axis == Axis.X ? 1 : 0, dz = axis == Axis.Z ? 1 : 0;
        Block b = spot;
        for (int i = 0; i < 21 && empty(b.getRelative(BlockFace.DOWN)); i++) b = b.getRelative(BlockFace.DOWN);
        if (!obsidian(b.getRelative(BlockFace.DOWN))) return null;
        Block left = b;
        for (int i = 0; i < 21 && empty(left.getRelative(-dx, 0, -dz)) && obsidian(left.getRelative(-dx, -1, -dz)); i++) left = left.getRelative(-dx, 0, -dz);
        if (!obsidian(left.getRelative(-dx, 0, -dz))) return null;
        int w = 0;
        while (w <= 21 && empty(left.getRelative(dx * w, 0, dz * w)) && obsidian(left.getRelative(dx * w, -1, dz * w))) w++;
        if (w < 2 || w > 21 || !obsidian(left.getRelative(dx * w, 0, dz * w))) return null;
        List<Block> inside = new ArrayList<>();
        for (int h = 0; h <= 21; h++) {
            boolean top = true;
            for (int i = 0; i < w; i++) top &= obsidian(left.getRelative(dx * i, h, dz * i));
            if (top) return h >= 3 ? inside : null;
            if (!obsidian(left.getRelative(-dx, h, -dz)) || !obsidian(left.getRelative(dx * w, h, dz * w))) return null;
            for (int i = 0; i < w; i++) {
                Block in = left.getRelative(dx * i, h, dz * i);
                if (!empty(in)) return null;
                inside.add(in);
            }
        }
        return null;
    }

    /** The lowest corner of the nearest nether portal within the radius, or null. */
    static BlockPos find(StandWorld world, BlockPos pos, int radius) {
        StandWorld.Pos best = null;
        double bestDist = Double.MAX_VALUE;
        for (StandWorld.Pos p : world.portalBlocks()) {
            if (Math.abs(p.x() - pos.getX()) > radius || Math.abs(p.z() - pos.getZ()) > radius) continue;
            double d = Math.pow(p.x() - pos.getX(), 2) + Math.pow(p.y() - pos.getY(), 2) + Math.pow(p.z() - pos.getZ(), 2);
            if (d < bestDist || d == bestDist && p.y() < best.y()) { best = p; bestDist = d; }
        }
        if (best == null) return null;
        Block b = world.getBlockAt(best.x(), best.y(), best.z());
        Axis axis = ((Orientable) b.getBlockData()).getAxis();
        int dx = axis == Axis.X ? 1 : 0, dz = axis == Axis.Z ? 1 : 0;
        while (b.getRelative(BlockFace.DOWN).getType() == Material.NETHER_PORTAL) b = b.getRelative(BlockFace.DOWN);
        while (b.getRelative(-dx, 0, -dz).getType() == Material.NETHER_PORTAL) b = b.getRelative(-dx, 0, -dz);
        return new BlockPos(b.getX(), b.getY(), b.getZ());
    }

    /** Builds a 2x3 portal with its obsidian frame at the nearest free spot on the ground (PortalCreateEvent NETHER_PAIR first). */
    static BlockPos create(StandWorld world, BlockPos pos, Axis axis, Object entity, int radius) {
        int dx = axis == Axis.X ? 1 : 0, dz = axis == Axis.Z ? 1 : 0;
        int top = world.getMinHeight() + world.getLogicalHeight() - 5, bottom = world.getMinHeight() + 1;
        for (int r = 0; r <= radius; r++)
            for (int x = pos.getX() - r; x <= pos.getX() + r; x++)
                for (int z = pos.getZ() - r; z <= pos.getZ() + r; z++) {
                    if (Math.max(Math.abs(x - pos.getX()), Math.abs(z - pos.getZ())) != r) continue;
                    int y = Math.clamp(world.getHighestBlockYAt(x, z) + 1, bottom, top);
                    if (fits(world, x, y, z, dx, dz)) return build(world, x, y, z, axis, entity);
                }
        // When no free spot is found, the portal goes up at the clamped position with no obsidian
        // ledge or cleared air around it, whereas vanilla adds both.
        return build(world, pos.getX(), Math.clamp(pos.getY(), bottom, top), pos.getZ(), axis, entity);
    }
    private static boolean fits(StandWorld w, int x, int y, int z, int dx, int dz) {
        for (int i = -1; i <= 2; i++) for (int h = 0; h <= 3; h++)
            if (!w.type(x + dx * i, y + h, z + dz * i).isAir()) return false;
        return true;
    }
    private static BlockPos build(StandWorld w, int x, int y, int z, Axis axis, Object entity) {
        int dx = axis == Axis.X ? 1 : 0, dz = axis == Axis.Z ? 1 : 0;
        List<BlockState> states = new ArrayList<>();
        for (int i = -1; i <= 2; i++) for (int h = -1; h <= 3; h++) {
            BlockState s = w.getBlockAt(x + dx * i, y + h, z + dz * i).getState();
            if (i == -1 || i == 2 || h == -1 || h == 3) s.setType(Material.OBSIDIAN);
            else {
                Orientable d = (Orientable) Material.NETHER_PORTAL.createBlockData();
                d.setAxis(axis);
                s.setBlockData(d);
            }
            states.add(s);
        }
        PortalCreateEvent event = new PortalCreateEvent(states, w, entity instanceof Entity e ? e : null, PortalCreateEvent.CreateReason.NETHER_PAIR);
        StandServer.get().getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        for (BlockState s : states) if (s.getType() == Material.OBSIDIAN) s.update(true, false);
        for (BlockState s : states) if (s.getType() != Material.OBSIDIAN) s.update(true, false);
        return new BlockPos(x, y, z);
    }

    /** The End platform: obsidian 5x5 at y-1, air in the three layers above (PortalCreateEvent END_PLATFORM first). */
    public static void endPlatform(StandWorld w, int x, int y, int z, Object entity) {
        List<BlockState> states = new ArrayList<>();
        for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) for (int k = -1; k < 3; k++) {
            Material m = k == -1 ? Material.OBSIDIAN : Material.AIR;
            Block b = w.getBlockAt(x + j, y + k, z + i);
            if (b.getType() == m) continue;
            BlockState s = b.getState();
            s.setType(m);
            states.add(s);
        }
        if (states.isEmpty()) return;
        PortalCreateEvent event = new PortalCreateEvent(states, w, entity instanceof Entity e ? e : null, PortalCreateEvent.CreateReason.END_PLATFORM);
        StandServer.get().getPluginManager().callEvent(event);
        if (!event.isCancelled()) for (BlockState s : states) s.update(true, false);
    }

    static StandWorld other(StandWorld from, World.Environment env) {
        StandServer server = from.server();
        String base = from.getName().replaceAll("_(nether|the_end)$", "");
        World named = server.getWorld(env == World.Environment.NORMAL ? base : env == World.Environment.NETHER ? base + "_nether" : base + "_the_end");
        if (named != null && named.getEnvironment() == env) return (StandWorld) named;
        for (World w : server.getWorlds()) if (w.getEnvironment() == env) return (StandWorld) w;
        return null;
    }

    /** Per tick: a player inside a nether portal for the game rule delay travels; an end portal or gateway acts at once. */
    static void contact(StandPlayer p) {
        Block feet = p.getLocation().getBlock(), head = feet.getRelative(BlockFace.UP);
        boolean nether = feet.getType() == Material.NETHER_PORTAL || head.getType() == Material.NETHER_PORTAL;
        boolean end = feet.getType() == Material.END_PORTAL, gateway = feet.getType() == Material.END_GATEWAY || head.getType() == Material.END_GATEWAY;
        if (!nether && !end && !gateway) { p.portalTicks = 0; if (p.portalCooldown > 0) p.portalCooldown--; return; }
        if (p.portalCooldown > 0) { p.portalCooldown = 10; return; }
        if (gateway) {
            Location exit = p.world().gatewayExit(feet.getX(), feet.getY(), feet.getZ());
            if (exit == null) exit = p.world().gatewayExit(head.getX(), head.getY(), head.getZ());
            if (exit != null && p.teleport(exit.add(0.5, 0, 0.5), TeleportCause.END_GATEWAY)) p.portalCooldown = 10;
            return;
        }
        if (end) { endTravel(p); p.portalCooldown = 10; return; }
        GameRule<Integer> rule = p.getGameMode() == GameMode.CREATIVE ? GameRule.PLAYERS_NETHER_PORTAL_CREATIVE_DELAY : GameRule.PLAYERS_NETHER_PORTAL_DEFAULT_DELAY;
        if (++p.portalTicks < Math.max(1, p.getWorld().getGameRuleValue(rule))) return;
        p.portalTicks = 0;
        netherTravel(p, feet.getType() == Material.NETHER_PORTAL ? feet : head);
    }
    private static void netherTravel(StandPlayer p, Block portal) {
        StandWorld from = p.world();
        StandWorld to = other(from, from.getEnvironment() == World.Environment.NETHER ? World.Environment.NORMAL : World.Environment.NETHER);
        if (to == null || from.getEnvironment() == World.Environment.THE_END) return;
        double scale = (from.getEnvironment() == World.Environment.NETHER ? 8.0 : 1.0) / (to.getEnvironment() == World.Environment.NETHER ? 8.0 : 1.0);
        Location at = p.getLocation();
        BlockPos pos = to.getWorldBorder().clampToBounds(at.getX() * scale, at.getY(), at.getZ() * scale);
        StandLevel.Environment cfg = to.getHandle().paperConfig().environment;
        int search = to.getEnvironment() == World.Environment.NETHER ? cfg.portalSearchRadius / 8 : cfg.portalSearchRadius;
        BlockPos found = find(to, pos, search);
        BlockPos planned = found != null ? found : pos;
        PlayerPortalEvent event = new PlayerPortalEvent(p, at, arrival(to, planned, at), TeleportCause.NETHER_PORTAL);
        StandServer.get().getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return;
        Location dest = event.getTo();
        if (found == null || !dest.equals(arrival(to, planned, at))) {
            StandWorld dw = (StandWorld) dest.getWorld();
            BlockPos near = new BlockPos(dest.getBlockX(), dest.getBlockY(), dest.getBlockZ());
            BlockPos there = find(dw, near, search);
            // The portal event's search radius, creation radius and can-create flag are never
            // read, so the configured radii always apply, whereas Paper uses the event's values.
            if (there == null) there = create(dw, near, portal.getBlockData() instanceof Orientable o ? o.getAxis() : Axis.X, p, cfg.portalCreateRadius);
            if (there == null) return;
            dest = arrival(dw, there, at);
        }
        p.arrive(dest);
        p.portalCooldown = 10;
    }
    private static Location arrival(StandWorld w, BlockPos corner, Location facing) {
        return new Location(w, corner.getX() + 0.5, corner.getY(), corner.getZ() + 0.5, facing.getYaw(), facing.getPitch());
    }
    private static void endTravel(StandPlayer p) {
        StandWorld from = p.world();
        if (from.getEnvironment() != World.Environment.THE_END) {
            StandWorld end = other(from, World.Environment.THE_END);
            if (end == null) return;
            PlayerPortalEvent event = new PlayerPortalEvent(p, p.getLocation(), new Location(end, 100.5, 49, 0.5, 90, 0), TeleportCause.END_PORTAL);
            StandServer.get().getPluginManager().callEvent(event);
            if (event.isCancelled() || event.getTo() == null) return;
            Location dest = event.getTo();
            if (dest.getWorld() == end) endPlatform(end, dest.getBlockX(), dest.getBlockY(), dest.getBlockZ(), p);
            p.arrive(dest);
            return;
        }
        StandWorld home = other(from, World.Environment.NORMAL);
        if (home == null) return;
        // The stored point is used without checking that the bed or anchor is still there, whereas
        // Paper falls back to the world spawn when it is gone.
        Location bed = p.getRespawnLocation();
        Location spawn = bed != null ? bed : home.getSpawnLocation();
        PlayerPortalEvent portal = new PlayerPortalEvent(p, p.getLocation(), spawn, TeleportCause.END_PORTAL);
        StandServer.get().getPluginManager().callEvent(portal);
        if (portal.isCancelled()) return;
        boolean anchor = bed != null && bed.getWorld().getEnvironment() == World.Environment.NETHER;
        // Anchor use is inferred from the respawn point's world being a nether, not from the block
        // found there as Paper does.
        PlayerRespawnEvent event = new PlayerRespawnEvent(p, spawn, bed != null && !anchor, anchor);
        StandServer.get().getPluginManager().callEvent(event);
        p.arrive(event.getRespawnLocation());
    }
}
