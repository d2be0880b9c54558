/*
 * Lets a sneaking player with the use permission teleport by right-clicking an item frame that
 * holds a lodestone compass. enable registers this listener and logs the notice, and operators
 * also see the notice when they join. The interact handler filters on hand, sneaking, frame,
 * permission and compass, cancels the event, then asks arrival for a spot over the lodestone and
 * teleports there while keeping the player's facing.
 */
package at.pelnolin.vystormportals;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.plugin.Plugin;

final class LiteMode implements Listener {
    static final String NOTICE = "Running in Lite mode. Install Vystorm Core for menus, settings and more: "
        + "https://www.spigotmc.org/resources/vystorm-core.139848/";

    void enable(Plugin plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info(NOTICE);
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        if (event.getPlayer().isOp()) event.getPlayer().sendMessage(NOTICE);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void use(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        // The event fires once per hand, so accepting only the main hand stops one click from
        // being handled twice.
        if (event.getHand() != EquipmentSlot.HAND || !player.isSneaking()
            || !(event.getRightClicked() instanceof ItemFrame frame)
            || !player.hasPermission("vystormportals.use")) return;
        ItemStack item = frame.getItem();
        if (item.getType() != Material.COMPASS
            || !(item.getItemMeta() instanceof CompassMeta meta) || !meta.hasLodestone()) return;
        // Cancelling before the destination check means the frame's normal interaction is
        // suppressed even when no teleport follows.
        event.setCancelled(true);
        Location destination = arrival(meta.getLodestone());
        if (destination == null) {
            player.sendMessage("The destination needs a lodestone with two clear blocks above it.");
            return;
        }
        Location current = player.getLocation();
        // arrival builds its location with zero yaw and pitch, so the current ones are copied to
        // keep the view direction.
        destination.setYaw(current.getYaw());
        destination.setPitch(current.getPitch());
        player.teleport(destination);
    }

    // Spot centred on top of the lodestone, or null if the lodestone is gone,
    // outside the world border or lacks two free blocks above it.
    static Location arrival(Location target) {
        if (target == null || !target.isWorldLoaded()) return null;
        World world = target.getWorld();
        int x = target.getBlockX();
        int y = target.getBlockY();
        int z = target.getBlockZ();
        Location destination = new Location(world, x + 0.5, y + 1, z + 0.5);
        // With a max height of 320, a lodestone at y 317 passes, since y + 2 is 319, while y 318
        // is rejected.
        if (y < world.getMinHeight() || y >= world.getMaxHeight() - 2
            || !world.getWorldBorder().isInside(destination)
            || world.getBlockAt(x, y, z).getType() != Material.LODESTONE
            || !world.getBlockAt(x, y + 1, z).isEmpty()
            || !world.getBlockAt(x, y + 2, z).isEmpty()) return null;
        return destination;
    }
}
