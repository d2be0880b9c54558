// Stand-in of Paper/Bukkit for the console server: an entity (location, velocity, passengers, tags); no physics.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StandEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    private final double width, height;
    protected Location loc;
    private Vector velocity = new Vector();
    private final List<StandEntity> passengers = new ArrayList<>();
    private StandEntity vehicle;
    private boolean dead, persistent = true;
    private float fallDistance;
    private final Set<String> tags = new LinkedHashSet<>();

    StandEntity(EntityType type, double width, double height) { this(UUID.randomUUID(), type, width, height); }
    StandEntity(UUID id, EntityType type, double width, double height) { this.id = id; this.type = type; this.width = width; this.height = height; }

    void place(Location at) { loc = at.clone(); }
    Location loc() { return loc; }
    StandWorld world() { return (StandWorld) loc.getWorld(); }
    /** Moves without events; passengers ride along. */
    void move(Location to) {
        StandWorld from = world();
        loc = to.clone();
        if (from != to.getWorld()) { from.remove(this); world().add(this); }
        for (StandEntity p : passengers) p.move(to);
    }
    void tick() {}
    /** Plain motion: moves by its velocity each tick (no gravity); stops against a solid block. */
    void drift() {
        if (velocity.lengthSquared() == 0 || vehicle != null) return;
        Location next = loc.clone().add(velocity);
        if (next.getBlock().isPassable()) move(next); else velocity = new Vector();
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public StandWorld getWorld() { return world(); }
    @Override public Location getLocation() { return loc.clone(); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public double getHeight() { return height; }
    @Override public double getWidth() { return width; }
    @Override public BoundingBox getBoundingBox() {
        return new BoundingBox(loc.getX() - width / 2, loc.getY(), loc.getZ() - width / 2, loc.getX() + width / 2, loc.getY() + height, loc.getZ() + width / 2);
    }
    @Override public boolean teleport(Location l) { return teleport(l, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    @Override public boolean teleport(Location l, PlayerTeleportEvent.TeleportCause cause) {
        if (dead || !passengers.isEmpty() || l.getWorld() == null) return false;
        leaveVehicle();
        move(l);
        return true;
    }
    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(world().getNearbyEntities(loc, x, y, z));
        out.remove(this);
        return out;
    }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    /**
     * Unlike the server, no mount event is called, so listeners never see or cancel this.
     */
    @Override public boolean addPassenger(Entity e) {
        StandEntity p = (StandEntity) e;
        if (p == this || passengers.contains(p)) return false;
        p.leaveVehicle();
        p.vehicle = this;
        passengers.add(p);
        p.move(loc);
        return true;
    }
    @Override public boolean removePassenger(Entity e) {
        if (!passengers.remove((StandEntity) e)) return false;
        ((StandEntity) e).vehicle = null;
        return true;
    }
    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead && world().getEntities().contains(this); }
    @Override public void remove() {
        dead = true;
        leaveVehicle();
        for (StandEntity p : new ArrayList<>(passengers)) removePassenger(p);
        world().remove(this);
    }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    @Override public boolean removeScoreboardTag(String tag) { return tags.remove(tag); }

    /**
     * The name is built from the type constant, so ENDER_DRAGON gives "Ender dragon", where Bukkit
     * gives the translated name "Ender Dragon".
     */
    @Override public String getName() { String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' '); return Character.toUpperCase(n.charAt(0)) + n.substring(1); }
    @Override public Server getServer() { return StandServer.get(); }
    @Override public void sendMessage(String message) {}
    /**
     * Always false, even for permissions whose default is true, which a real entity would have.
     */
    @Override public boolean hasPermission(String name) { return false; }
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean op) {}
    @Override public String toString() { return getClass().getSimpleName() + "{" + type + " " + id + "}"; }
}
