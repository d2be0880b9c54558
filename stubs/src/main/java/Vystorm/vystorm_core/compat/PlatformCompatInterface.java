// Replacement of Vystorm Core for the console server: Paper calls behind one stable surface.
package Vystorm.vystorm_core.compat;

import Vystorm.vystorm_core.lang.Lang;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlatformCompatInterface {
    public void editMeta(ItemStack item, Consumer<ItemMeta> edit) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        edit.accept(meta);
        item.setItemMeta(meta);
    }

    public void displayName(ItemMeta meta, Component name) { meta.displayName(name); }

    public void lore(ItemMeta meta, List<Component> lines) { meta.lore(lines); }

    /** Chunk coordinates; completes when the chunk is loaded (or generated). */
    public CompletableFuture<Chunk> getChunkAtAsync(World world, int chunkX, int chunkZ, boolean generate) {
        return world.getChunkAtAsync(chunkX, chunkZ, generate);
    }

    public void sendActionBar(Player player, Component message) { player.sendActionBar(message); }

    public void sendMessage(CommandSender sender, String message) { sender.sendMessage(message); }

    public void sendMessage(CommandSender sender, Component message) { sender.sendMessage(Lang.plain(message)); }

    /** A player this server has seen, or null; nothing is looked up remotely. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) { return Bukkit.getOfflinePlayerIfCached(name); }

    public BlockState getState(Block block, boolean snapshot) { return block.getState(); }
}
