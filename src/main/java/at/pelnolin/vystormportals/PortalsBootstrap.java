/*
 * Serves as the plugin entry point: it checks the Vystorm Core version, then builds a
 * PortalsPlugin and forwards enable and disable to it. If the core is older than MIN_CORE, the
 * plugin disables itself and no delegate is created.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.CoreApi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PortalsBootstrap extends JavaPlugin {
    static final String MIN_CORE = "0.84.0";
    private Object delegate; private Runnable shutdown;
    /** The full plugin instance while enabled, otherwise null. */
    public Object fullPlugin() { return delegate; }
    @Override public void onEnable() {
        if (!CoreApi.atLeast(MIN_CORE)) { getLogger().severe("Vystorm Core " + MIN_CORE + " or newer required"); getServer().getPluginManager().disablePlugin(this); return; }
        PortalsPlugin full = new PortalsPlugin(this); delegate = full; shutdown = full::onDisable; full.onEnable();
    }
    /**
     * delegate is cleared before shutdown runs and shutdown is nulled after, so a repeated
     * disable, or one after a failed version check, does nothing.
     */
    @Override public void onDisable() { delegate = null; if (shutdown != null) shutdown.run(); shutdown = null; }
}
