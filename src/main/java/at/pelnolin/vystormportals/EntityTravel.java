/*
 * Moves non-player entities between linked portals by comparing each entity's position on the
 * previous tick() call with its position on this one. A crossing triggers send, or sendFlat when
 * either end is flat. Either one teleports the entity, turns its velocity and facing to the exit,
 * and sets a cooldown so it does not bounce straight back. Mobs registered through chase() follow
 * a player through non-public portals. Every 10th tick, lead() walks them to the portal and sends
 * those close enough, and resume() points hunting mobs at their player again on arrival. tick()
 * must run on consecutive ticks, because positions from the previous call are the only history it
 * keeps.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ComplexEntityPart;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EnderDragonPart;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Wither;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Carries non-player entities through portals.
 *
 * Crossing is detected from two consecutive observations of an entity near a
 * portal. Public portals carry every allowed entity; other portals carry only
 * mobs marked as following a player through them.
 */
final class EntityTravel {
    private final PortalsPlugin plugin;
    private final Options options;

    /** Which families travel, and how many entities may be sent per tick. */
    record Options(boolean enabled, boolean objects, boolean projectiles, boolean mobs,
                   boolean vehicles, int perTick) {
        /**
         * A missing max-per-tick defaults to 16, and any value is clamped to 1..256, so 0 becomes
         * 1 and 1000 becomes 256. Every other switch defaults to true when absent.
         */
        static Options read(ConfigurationSection c) {
            return new Options(
                c.getBoolean("entity-travel.enabled", true),
                c.getBoolean("entity-travel.objects", true),
                c.getBoolean("entity-travel.projectiles", true),
                c.getBoolean("entity-travel.mobs", true),
                c.getBoolean("entity-travel.vehicles", true),
                Math.clamp(c.getInt("entity-travel.max-per-tick", 16), 1, 256));
        }
    }

    /**
     * Travel families assigned by kind(); allows() maps each one to its own option switch.
     */
    enum Kind { OBJECT, PROJECTILE, MOB, VEHICLE }

    /** Where and how an entity leaves: position, velocity and facing. */
    record Exit(Point3 position, Point3 velocity, Point3 facing) {}

    /**
     * Last observed world and position of an entity, used by the next tick() as the start of the
     * crossing segment.
     */
    private record Seen(UUID world, Point3 at) {}

    /**
     * Replaced by the observations of each tick(), so an entity not seen near a carrying portal on
     * one tick loses its history.
     */
    private Map<UUID, Seen> previous = new HashMap<>();
    /**
     * Entity id to the first tick at which it may travel again: send and sendFlat set it 20 ticks
     * ahead, arrived() 40.
     */
    private final Map<UUID, Long> cooldown = new HashMap<>();
    /** Mobs following a player through a portal, per entity. */
    private record Chase(String portal, UUID player, long until, boolean hunts) {}
    /**
     * Keyed by mob id, so chasing another portal overwrites a mob's earlier chase.
     */
    private final Map<UUID, Chase> chases = new HashMap<>();

    /** Range in which following mobs are gathered, and how long they keep following. */
    static final double HUNT_RANGE = 24.0;
    /**
     * A chase started at tick 1000 ends at 1600; lead() recovers the start tick as until minus
     * CHASE_TICKS.
     */
    static final int CHASE_TICKS = 600;

    /**
     * Candidates for chase(), or an empty list when entity travel or mob travel is off.
     */
    List<Mob> hunters(Player player) {
        return options.enabled() && options.mobs() ? GateCompany.following(player, HUNT_RANGE) : List.of();
    }

    /** Mobs leashed to the player, when mobs may travel. */
    List<LivingEntity> leashed(Player player) {
        return options.enabled() && options.mobs() ? GateCompany.leashed(player, 12.0) : List.of();
    }

    /** Mark who should follow this player through this portal, for a while. */
    void chase(List<Mob> hunters, Player player, Portal portal, long tick) {
        for (Mob mob : hunters) {
            // hunts records whether the mob was targeting this player at that moment, so resume()
            // only re-targets mobs that were already hunting.
            chases.put(mob.getUniqueId(), new Chase(portal.id(), player.getUniqueId(), tick + CHASE_TICKS,
                player.equals(mob.getTarget())));
        }
    }

    /**
     * Linear scan over all chases; the empty check skips it when nobody is chasing.
     */
    private boolean chased(Portal portal) {
        if (chases.isEmpty()) return false;
        for (Chase chase : chases.values()) {
            if (chase.portal().equals(portal.id())) return true;
        }
        return false;
    }

    /**
     * Walk following mobs toward the portal, and send those close enough that
     * have followed for long enough.
     */
    private void lead(Portal portal, Portal destination, World world, long tick) {
        // Mobs are gathered first and sent in a second loop because sending reaches resume(),
        // which removes from chases while the first loop is iterating it.
        List<Mob> follow = new ArrayList<>();
        for (Map.Entry<UUID, Chase> entry : chases.entrySet()) {
            // Expired chases are only skipped here; they stay in the map until the sweep in
            // tick().
            if (!entry.getValue().portal().equals(portal.id()) || tick >= entry.getValue().until()) continue;
            if (!(Bukkit.getEntity(entry.getKey()) instanceof Mob mob) || mob.isDead()
                || !mob.getWorld().equals(world)) continue;
            Location spot = mob.getLocation();
            // Flat portals are approached at their origin; otherwise the goal is local z -0.7 in
            // the frame that PortalsPlugin.oriented picks for the mob's current position.
            Point3 goal = portal.flat()
                ? portal.frame().origin()
                : PortalsPlugin.oriented(portal.frame(), new Point3(spot.getX(), spot.getY(), spot.getZ()))
                    .global(new Point3(0, 0, -0.7));
            // Height comes from the portal origin, not the goal, so the walk target sits at the
            // portal's base.
            Location target = new Location(world, goal.x(), portal.frame().origin().y(), goal.z());
            double away = spot.distance(target);
            // Beyond 32 blocks the mob is ignored; while walk() returns true it keeps walking.
            // Only mobs within 12 blocks whose time since the chase began reaches
            // TravelGates.followTicks(away) are sent.
            if (away > 32.0) continue;
            if (GateCompany.walk(mob, target)) continue;
            if (away > 12.0) continue;
            if (tick - (entry.getValue().until() - CHASE_TICKS)
                    < TravelGates.followTicks(away)) continue;
            follow.add(mob);
        }
        for (Mob mob : follow) {
            Location spot = mob.getLocation();
            Point3 from = new Point3(spot.getX(), spot.getY(), spot.getZ());
            // The mob goes from its current position rather than a crossing segment, since it was
            // led in and not observed crossing.
            if (send(mob, portal, destination, PortalsPlugin.oriented(portal.frame(), from), from, tick)) {
                // Sent; forget its position on this side.
                previous.remove(mob.getUniqueId());
            }
        }
    }

    EntityTravel(PortalsPlugin plugin, Options options) {
        this.plugin = plugin;
        this.options = options;
    }

    /** Travel family of an entity, or null when it does not travel. */
    static Kind kind(Entity entity) {
        // Players, fishing hooks, bosses and their parts never travel here.
        if (entity instanceof Player || entity instanceof FishHook
            || entity instanceof EnderDragon || entity instanceof Wither
            || entity instanceof EnderDragonPart || entity instanceof ComplexEntityPart) {
            return null;
        }
        // Objects are tested before Projectile and Mob, and the Vehicle test excludes living
        // entities, so ridable animals fall through to MOB.
        if (entity instanceof Item || entity instanceof ExperienceOrb
            || entity instanceof TNTPrimed || entity instanceof FallingBlock) return Kind.OBJECT;
        if (entity instanceof Projectile) return Kind.PROJECTILE;
        if (entity instanceof Vehicle && !(entity instanceof LivingEntity)) return Kind.VEHICLE;
        if (entity instanceof Mob) return Kind.MOB;
        // Other entities, such as living entities that are not mobs, do not travel.
        return null;
    }

    boolean allows(Kind kind) {
        // kind() returns null for excluded entities, so they are never allowed.
        if (kind == null) return false;
        return switch (kind) {
            case OBJECT -> options.objects();
            case PROJECTILE -> options.projectiles();
            case MOB -> options.mobs();
            case VEHICLE -> options.vehicles();
        };
    }

    /**
     * Place an entity at the exit: lateral offset mirrored and kept inside the
     * opening, height clamped under the exit ceiling, and velocity and facing
     * turned from the entry to the exit frame.
     */
    static Exit exit(ViewFrame entry, ViewFrame exit, Point3 from, Point3 velocity, double entityHeight) {
        Point3 local = entry.local(from);
        // Example: exit half width 0.5, height 2.0 and entity height 1.8 give headroom max(0.05,
        // 0.2) = 0.2. Local x 0.4 is negated to -0.4 and clamped to [-0.3, 0.3], giving -0.3, and
        // local y 1.0 is clamped down to 0.2.
        double headroom = Math.max(0.05, exit.height() - entityHeight);
        double lateral = Math.clamp(-local.x(), -exit.halfWidth() + 0.2, exit.halfWidth() - 0.2);
        // The entity is placed 0.6 blocks along the exit frame's local z from its plane.
        Point3 position = exit.global(new Point3(lateral, Math.clamp(local.y(), 0.05, headroom), 0.6));
        Point3 moved = entry.directionTo(exit, velocity);
        Point3 facing = entry.directionTo(exit, new Point3(0, 0, 1));
        return new Exit(position, moved, facing);
    }

    /**
     * Travel is off entirely when disabled, and previous is then left untouched.
     */
    void tick(long tick, Collection<Portal> portals) {
        if (!options.enabled()) return;
        Map<UUID, Seen> next = new HashMap<>();
        int moved = 0;
        for (Portal portal : portals) {
            Portal destination = plugin.destination(portal);
            // Portals with a closed route, that are inactive or whose destination is unreachable
            // carry nothing.
            if (!plugin.routeOpen(portal, destination) || !plugin.active(portal)
                || !plugin.reachable(destination)) continue;
            // A portal carries any allowed entity only when both of its ends are public.
            boolean open = portal.publicAccess() && destination.publicAccess();
            // A non-public portal only carries mobs following a player through it.
            boolean chased = chased(portal);
            if (!open && !chased) continue;
            World world = Bukkit.getWorld(portal.frame().world());
            Point3 origin = portal.frame().origin();
            // Portals in unloaded chunks are skipped. Chunk coordinates are floored block
            // coordinates shifted right by 4, so x -1.5 floors to -2 and -2 >> 4 is -1.
            if (world == null
                || !world.isChunkLoaded((int) Math.floor(origin.x()) >> 4, (int) Math.floor(origin.z()) >> 4)) continue;
            // Leading runs only on every 10th tick.
            if (chased && tick % 10 == 0) lead(portal, destination, world, tick);
            // The search cube extends reach in each direction from mid-height; a frame of half
            // width 1.0 and height 2.0 gives reach 4.0.
            double reach = Math.max(portal.frame().halfWidth(), portal.frame().height()) + 2.0;
            BoundingBox box = BoundingBox.of(
                new Vector(origin.x(), origin.y() + portal.frame().height() / 2.0, origin.z()), reach, reach, reach);
            for (Entity entity : world.getNearbyEntities(box)) {
                Kind kind = kind(entity);
                // TNT and falling blocks travel only when switched on.
                if ((entity instanceof TNTPrimed || entity instanceof FallingBlock)
                    && !PortalSwitches.on(plugin.getConfig(), "entity-travel.tnt-and-falling-blocks")) continue;
                // Riders, carried entities and leashed entities are skipped.
                if (!allows(kind) || entity.isDead() || entity.isInsideVehicle()
                    || !entity.getPassengers().isEmpty() || GateCompany.leashed(entity)) continue;
                // On a non-public portal, only mobs with a live chase for this portal pass.
                if (!open && !follows(entity, portal, tick)) continue;
                Location spot = entity.getLocation();
                Point3 now = new Point3(spot.getX(), spot.getY(), spot.getZ());
                Seen before = previous.get(entity.getUniqueId());
                // The position is recorded before the later checks, so the next tick has a start
                // point even when this one cannot cross. A change of world discards the
                // comparison.
                next.put(entity.getUniqueId(), new Seen(world.getUID(), now));
                if (before == null || !before.world().equals(world.getUID())) continue;
                if (tick < cooldown.getOrDefault(entity.getUniqueId(), 0L)) continue;
                ViewFrame entry = PortalsPlugin.oriented(portal.frame(), before.at());
                // Crossing is tested on the segment from the last to the current position, using
                // half the entity width and its height. Once perTick entities have moved, further
                // crossings are skipped for this tick.
                if (!PortalShapes.crosses(portal, before.at(), now, entity.getWidth() / 2.0, entity.getHeight())
                    || moved >= options.perTick()) continue;
                if (!plugin.flags.allowed(PortalFlags.Key.ENTITIES, null,
                    PortalFlags.origin(world, portal.frame()), false)) continue;
                // A sent entity is removed from next, so it starts without history on the far
                // side.
                if (send(entity, portal, destination, entry, before.at(), tick)) {
                    moved++;
                    next.remove(entity.getUniqueId());
                }
            }
        }
        previous = next;
        // Sweep expired cooldowns and chases so both maps stay bounded.
        if (tick % 200 == 0) {
            cooldown.entrySet().removeIf(entry -> tick >= entry.getValue());
            chases.values().removeIf(chase -> tick >= chase.until());
        }
    }

    private boolean follows(Entity entity, Portal portal, long tick) {
        Chase chase = chases.get(entity.getUniqueId());
        // True only for a mob with an unexpired chase naming this portal.
        return chase != null && chase.portal().equals(portal.id()) && tick < chase.until();
    }

    /** A hunting mob that arrived targets its player again. */
    private void resume(Entity arrived, UUID id) {
        // The chase is removed on every arrival, whether or not the mob hunts, so a chase carries
        // a mob through at most once. Absent, dead, creative, spectator and other-world players
        // are not targeted.
        Chase chase = chases.remove(id);
        if (chase == null || !chase.hunts() || !(arrived instanceof Mob mob)) return;
        Player prey = Bukkit.getPlayer(chase.player());
        if (prey == null || !prey.getWorld().equals(mob.getWorld()) || prey.isDead()
            || prey.getGameMode() == GameMode.CREATIVE
            || prey.getGameMode() == GameMode.SPECTATOR) return;
        mob.setTarget(prey);
    }

    private boolean send(Entity entity, Portal portal, Portal destination, ViewFrame entry, Point3 from, long tick) {
        World target = Bukkit.getWorld(destination.frame().world());
        // Nothing happens when the destination world is not loaded.
        if (target == null) return false;
        if (portal.flat() || destination.flat()) return sendFlat(entity, portal, destination, from, target, tick);
        // If the oriented entry frame matches the portal's own quarter turns, the destination
        // frame is used as it is; otherwise its PortalsPlugin.reverse is used.
        ViewFrame exitFrame = entry.quarterTurns() == portal.frame().quarterTurns()
            ? destination.frame() : PortalsPlugin.reverse(destination.frame());
        Exit exit = exit(entry, exitFrame, from, toPoint(entity.getVelocity()), entity.getHeight());
        Point3 point = exit.position();
        // Exits in unloaded chunks or outside the world border are refused rather than moving the
        // entity there.
        if (!target.isChunkLoaded((int) Math.floor(point.x()) >> 4, (int) Math.floor(point.z()) >> 4)) return false;
        if (!target.getWorldBorder().isInside(new Location(target, point.x(), point.y(), point.z()))) return false;
        Location location = new Location(target, point.x(), point.y(), point.z());
        // Exit facing is set first and kept only for projectiles.
        location.setDirection(new Vector(exit.facing().x(), exit.facing().y(), exit.facing().z()));
        // Projectiles face out of the exit; everything else keeps its own look direction.
        if (!(entity instanceof Projectile)) {
            Point3 look = entry.directionTo(exitFrame, toPoint(entity.getLocation().getDirection()));
            location.setDirection(new Vector(look.x(), look.y(), look.z()));
        }
        UUID id = entity.getUniqueId();
        // A cancelled teleport sends nothing.
        if (!entity.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN)) return false;
        // The 20-tick cooldown stops the entity from crossing the exit portal straight back.
        cooldown.put(id, tick + 20);
        Vector velocity = new Vector(exit.velocity().x(), exit.velocity().y(), exit.velocity().z());
        // Look the entity up again by id in case the teleport replaced the instance.
        Entity arrived = Bukkit.getEntity(id);
        (arrived == null ? entity : arrived).setVelocity(velocity);
        // Velocity goes to whichever instance is at hand, but fall distance is reset only on an
        // instance found by id.
        if (arrived != null) arrived.setFallDistance(0f);
        resume(arrived == null ? entity : arrived, id);
        target.spawnParticle(Particle.REVERSE_PORTAL, location, 6, 0.15, 0.15, 0.15, 0.02);
        return true;
    }

    /**
     * Send an entity when either side is a flat gate, to the first free exit
     * position found.
     */
    private boolean sendFlat(Entity entity, Portal portal, Portal destination, Point3 from, World target, long tick) {
        // Height has a floor of 0.25, so very short entities still get clearance checked.
        double height = Math.max(0.25, entity.getHeight());
        // free() is the test applied to candidates, and the first exit in the returned list is
        // used.
        List<PortalShapes.Exit> exits = PortalShapes.exits(portal, destination, from,
            entity.getLocation().getYaw(), height, (position, clearance) -> free(target, position, clearance));
        if (exits.isEmpty()) return false;
        PortalShapes.Exit exit = exits.getFirst();
        Location location = new Location(target, exit.position().x(), exit.position().y(), exit.position().z(), exit.yaw(), 0f);
        UUID id = entity.getUniqueId();
        if (!entity.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN)) return false;
        cooldown.put(id, tick + 20);
        Entity arrived = Bukkit.getEntity(id);
        Entity now = arrived == null ? entity : arrived;
        // Flat exits are landed positions, not launch points.
        now.setVelocity(new Vector());
        now.setFallDistance(0f);
        resume(now, id);
        target.spawnParticle(Particle.REVERSE_PORTAL, location, 6, 0.15, 0.15, 0.15, 0.02);
        return true;
    }

    /**
     * Example: y 64.0 with height 1.8 requires blocks 64 and 65 to be passable and block 63 to be
     * solid. The position must also be in a loaded chunk, within the world's height range and
     * inside the border.
     */
    private static boolean free(World world, Point3 position, double height) {
        int x = (int) Math.floor(position.x()), z = (int) Math.floor(position.z());
        if (!world.isChunkLoaded(x >> 4, z >> 4) || position.y() < world.getMinHeight()
            || position.y() + height >= world.getMaxHeight()) return false;
        if (!world.getWorldBorder().isInside(new Location(world, position.x(), position.y(), position.z()))) return false;
        for (int y = (int) Math.floor(position.y()); y <= (int) Math.floor(position.y() + height); y++) {
            if (!world.getBlockAt(x, y, z).isPassable()) return false;
        }
        return world.getBlockAt(x, (int) Math.floor(position.y()) - 1, z).getType().isSolid();
    }

    private static Point3 toPoint(Vector v) { return new Point3(v.getX(), v.getY(), v.getZ()); }

    // Keeps an entity that just arrived from travelling again for 40 ticks.
    void arrived(UUID id, long tick) { cooldown.put(id, tick + 40); }

    /** Drop all tracking. */
    void close() {
        // Clears positions, cooldowns and chases; a following tick() starts with no history.
        previous.clear();
        cooldown.clear();
        chases.clear();
    }

}
