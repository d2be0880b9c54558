// Stand-in of Paper/Bukkit for the console server: the server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    Logger getLogger();
    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID uid);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    Entity getEntity(UUID id);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    BlockData createBlockData(Material material);
    BlockData createBlockData(String data);
    Inventory createInventory(InventoryHolder holder, int size, String title);
    Inventory createInventory(InventoryHolder holder, int size, Component title);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    boolean isPrimaryThread();
    int getCurrentTick();
}
