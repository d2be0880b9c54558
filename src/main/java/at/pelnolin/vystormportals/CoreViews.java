/*
 * Implements PortalView by opening a PortalPreview per viewer through the core API and handing
 * surface display, pruning and shutdown to a single FlatSurfaces built from the same plugin. The
 * preview's shell material comes from shellBlock, which reads the plugin's config.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.API;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Portal preview and surfaces backed by vystorm-core. */
final class CoreViews implements PortalView {
    private final API core;
    private final Plugin plugin;
    private final FlatSurfaces surfaces;

    CoreViews(API core, Plugin plugin) {
        this.core = core;
        this.plugin = plugin;
        surfaces = new FlatSurfaces(plugin);
    }

    @Override public Window window(Player viewer, Material rim) {
        // The lambda reads the plugin's config each time it is invoked, not once when the window
        // is made.
        return new PortalPreview(core, plugin, viewer, rim, () -> shellBlock(plugin.getConfig()));
    }

    @Override public void surface(Portal portal, boolean shown) { surfaces.sync(portal, shown); }
    @Override public void retainSurfaces(Set<String> keep) { surfaces.retain(keep); }
    @Override public void close() { surfaces.close(); }

    /** Shell block of the preview, or null when the shell is switched off. */
    static Material shellBlock(ConfigurationSection config) {
        // A missing config skips the switch and resolves to BLACK_CONCRETE; otherwise
        // "views.shell" false turns the shell off, and a name such as " stone " is trimmed and
        // matched to STONE. Unknown names, non-blocks and air all fall back to BLACK_CONCRETE.
        if (config != null && !config.getBoolean("views.shell", true)) return null;
        String name = config == null ? null : config.getString("views.shell-block", "BLACK_CONCRETE");
        Material material = name == null ? null : Material.matchMaterial(name.trim());
        return material != null && material.isBlock() && !material.isAir()
            ? material : Material.BLACK_CONCRETE;
    }
}
