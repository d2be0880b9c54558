// Replacement of Vystorm Core for the console server: the core plug-in (VystormCore) that runs the API.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core.commands.CommandSpec;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CorePlugin extends JavaPlugin implements Listener {
    private API api;

    @Override public void onEnable() {
        api = new API(this);
        CoreApi.install(api);
        getServer().getPluginManager().registerEvents(this, this);
        api.command().register(this, null, CommandSpec.command("vmenu").playerOnly()
                .executes(ctx -> api.gui().openMain(ctx.player())).build());
    }

    @Override public void onDisable() {
        if (CoreApi.api().orElse(null) == api) CoreApi.install(null);
    }

    /** Clicks on core-made chests go to their callbacks before other plug-ins see them. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void click(InventoryClickEvent event) { api.gui().click(event); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) { api.forget(event.getPlayer().getUniqueId()); }

    /** Client-side blocks and biomes belong to the world the player left. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void changedWorld(PlayerChangedWorldEvent event) {
        api.particle().visuals().closeAll(event.getPlayer().getUniqueId());
        api.packages().clientBiomes().forget(event.getPlayer().getUniqueId());
    }
}
