// Stand-in of Paper/Bukkit for the console server: an online player.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import net.kyori.adventure.text.Component;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override String getName();
    @Override UUID getUniqueId();
    void sendActionBar(Component message);
    boolean performCommand(String command);
    boolean isSneaking();
    void setSneaking(boolean sneaking);
    int getLevel();
    void setLevel(int level);
    void giveExpLevels(int levels);
    Location getRespawnLocation();
    Location getRespawnLocation(boolean loadLocationAndValidate);
    void setRespawnLocation(Location location);
    void playSound(Location location, String sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
