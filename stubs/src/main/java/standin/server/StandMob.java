// Stand-in of Paper/Bukkit for the console server: mobs (a target and a plain pathfinder that walks straight to its goal).
package standin.server;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

public class StandMob extends StandLiving implements Mob {
    private LivingEntity target;
    private Location goal;
    private double speed;
    private final Pathfinder pathfinder = new Pathfinder() {
        @Override public boolean moveTo(Location l, double s) {
            if (l.getWorld() != getWorld() || l.distanceSquared(loc) > 64 * 64) return false;
            goal = l.clone(); speed = s;
            return true;
        }
    };

    StandMob(EntityType type, double width, double height) { super(type, width, height); }

    @Override public LivingEntity getTarget() { return target; }
    @Override public void setTarget(LivingEntity target) { this.target = target; }
    @Override public Pathfinder getPathfinder() { return pathfinder; }
    /** A teleport ends the walk. */
    @Override public boolean teleport(Location to, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause cause) {
        if (!super.teleport(to, cause)) return false;
        goal = null;
        return true;
    }
    @Override void tick() {
        super.tick();
        if (goal == null) return;
        // Walks in a straight line at 0.2 times the speed per tick, through any blocks, taking the
        // goal's height at once; the server's pathfinder plans a route.
        double dx = goal.getX() - loc.getX(), dz = goal.getZ() - loc.getZ(), dist = Math.sqrt(dx * dx + dz * dz), step = 0.2 * speed;
        if (dist <= step) { move(goal.clone()); goal = null; return; }
        Location next = loc.clone().add(dx / dist * step, 0, dz / dist * step);
        next.setY(goal.getY());
        next.setDirection(new org.bukkit.util.Vector(dx, 0, dz));
        move(next);
    }
}
