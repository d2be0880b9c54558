// Stand-in of Paper/Bukkit for the console server: an entity in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    World getWorld();
    Location getLocation();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    double getHeight();
    double getWidth();
    BoundingBox getBoundingBox();
    boolean teleport(Location location);
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
    List<Entity> getNearbyEntities(double x, double y, double z);
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    boolean isInsideVehicle();
    boolean leaveVehicle();
    boolean isDead();
    boolean isValid();
    void remove();
    void setPersistent(boolean persistent);
    void setFallDistance(float distance);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    boolean removeScoreboardTag(String tag);
}
