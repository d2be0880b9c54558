// Stand-in of Paper/Bukkit for the console server: a loaded world.
package org.bukkit;

import io.papermc.paper.block.fluid.FluidData;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

public interface World extends Keyed {
    String getName();
    UUID getUID();
    Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
    int getLogicalHeight();
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    Biome getBiome(int x, int y, int z);
    FluidData getFluidData(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
    boolean isChunkLoaded(int x, int z);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);
    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T value);
    Location getSpawnLocation();
    WorldBorder getWorldBorder();
    List<Player> getPlayers();
    List<Entity> getEntities();
    Collection<Entity> getNearbyEntities(BoundingBox box);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    <T extends Entity> T spawn(Location location, Class<T> type);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    void playSound(Location location, String sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    enum Environment { NORMAL, NETHER, THE_END }
}
