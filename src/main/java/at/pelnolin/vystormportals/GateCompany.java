package at.pelnolin.vystormportals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sittable;
import org.bukkit.entity.Tameable;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Creatures that travel with a player: mobs targeting them, pets and animals following them, and
 * creatures on their lead.
 */
final class GateCompany {

    private GateCompany() {}

    /** Mobs within range that can travel and are targeting {@code player}. */
    static List<Mob> hunters(Player player, double range) {
        List<Mob> out = new ArrayList<>();
        // The range describes a box around the player, not a sphere.
        for (Entity entity : player.getNearbyEntities(range, range, range)) {
            if (entity instanceof Mob mob
                && !mob.isDead()
                && EntityTravel.kind(mob) != null
                && player.equals(mob.getTarget())) {
                out.add(mob);
            }
        }
        return out;
    }

    /**
     * Mobs within range that can travel, are not leashed, and either target {@code player} or
     * follow them.
     */
    static List<Mob> following(Player player, double range) {
        List<Mob> out = new ArrayList<>();
        for (Entity entity : player.getNearbyEntities(range, range, range)) {
            if (entity instanceof Mob mob
                && !mob.isDead()
                && EntityTravel.kind(mob) != null
                && !leashed(mob)
                && (player.equals(mob.getTarget()) || follows(mob, player))) {
                out.add(mob);
            }
        }
        return out;
    }

    /**
     * Whether a mob follows the player: a tamed, standing pet owned by them, or an animal within ten
     * blocks while the player holds its breeding item.
     */
    static boolean follows(Mob mob, Player player) {
        try {
            // Only mobs that are both Tameable and Sittable are judged as pets; anything else
            // falls through to the breeding-item test.
            if (mob instanceof Tameable tame && mob instanceof Sittable sit) {
                return tame.isTamed()
                    && tame.getOwner() != null
                    && player.getUniqueId().equals(tame.getOwner().getUniqueId())
                    && !sit.isSitting();
            }
            // 100 is ten blocks squared.
            if (!(mob instanceof Animals animal)
                || mob.getLocation().distanceSquared(player.getLocation()) > 100.0d) {
                return false;
            }
            PlayerInventory hands = player.getInventory();
            return food(animal, hands.getItemInMainHand()) || food(animal, hands.getItemInOffHand());
        } catch (RuntimeException | LinkageError unknown) {
            return false;
        }
    }

    private static boolean food(Animals animal, ItemStack item) {
        return item != null && !item.getType().isAir() && animal.isBreedItem(item);
    }

    /** Living non-player entities within range whose lead is held by {@code player}. */
    static List<LivingEntity> leashed(Player player, double range) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity entity : player.getNearbyEntities(range, range, range)) {
            if (entity instanceof LivingEntity living
                && !(living instanceof Player)
                && !living.isDead()
                && living.isLeashed()) {
                // The lead can be dropped between isLeashed and getLeashHolder, and then
                // getLeashHolder throws.
                try {
                    if (player.equals(living.getLeashHolder())) {
                        out.add(living);
                    }
                } catch (IllegalStateException ignored) {
                    // Not actually leashed; skip it.
                }
            }
        }
        return out;
    }

    /**
     * Teleport leashed creatures to {@code arrival} and reattach their leads to the player. Returns
     * the ids of those that arrived.
     */
    static List<UUID> bring(List<LivingEntity> leashed, Player player, Location arrival) {
        List<UUID> arrivedIds = new ArrayList<>();
        for (LivingEntity living : leashed) {
            try {
                UUID id = living.getUniqueId();
                // The lead is dropped before the move and restored if the teleport is refused, so
                // a refused creature stays on the player's lead.
                living.setLeashHolder(null);
                if (!living.teleport(arrival, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                    living.setLeashHolder(player);
                    continue;
                }
                // The object may not be the live entity after the move, so it is looked up again
                // by id, falling back to the old reference.
                Entity arrived = Bukkit.getEntity(id);
                LivingEntity now = arrived instanceof LivingEntity l ? l : living;
                now.setFallDistance(0f);
                now.setLeashHolder(player);
                arrivedIds.add(id);
            } catch (RuntimeException failed) {
                // A single entity that cannot be moved must not stop the rest.
            }
        }
        return arrivedIds;
    }

    static boolean leashed(Entity entity) {
        try {
            return entity instanceof LivingEntity living && living.isLeashed();
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    /** Whether {@code entity} is a mob whose living target is within {@code range} of {@code centre}. */
    static boolean fightsHere(Entity entity, Location centre, double range) {
        if (entity instanceof Mob mob) {
            LivingEntity target = mob.getTarget();
            // The world check must come first, because Bukkit's distanceSquared throws for
            // locations in different worlds.
            return target != null
                && !target.isDead()
                && target.getWorld().equals(centre.getWorld())
                && target.getLocation().distanceSquared(centre) <= range * range;
        }
        return false;
    }

    private static Method moveTo;
    private static Method pathfinder;
    private static boolean looked;

    /**
     * Tell a mob to walk to {@code goal}. Uses Paper's pathfinder, looked up by reflection; returns
     * false where it is not available.
     */
    static boolean walk(Mob mob, Location goal) {
        if (!canWalk()) {
            return false;
        }
        try {
            // Boolean.TRUE.equals treats a null result as false; 1.2 is the walking speed passed
            // to moveTo.
            return Boolean.TRUE.equals(moveTo.invoke(pathfinder.invoke(mob), goal, 1.2d));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    static boolean canWalk() {
        // looked is set before the lookup, so a failed lookup is never retried.
        if (!looked) {
            looked = true;
            try {
                pathfinder = Mob.class.getMethod("getPathfinder");
                moveTo = Class.forName("com.destroystokyo.paper.entity.Pathfinder")
                    .getMethod("moveTo", Location.class, double.class);
            } catch (ReflectiveOperationException | LinkageError spigot) {
                pathfinder = null;
                moveTo = null;
            }
        }
        return moveTo != null;
    }
}
