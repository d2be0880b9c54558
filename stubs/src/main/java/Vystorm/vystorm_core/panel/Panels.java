// Replacement of Vystorm Core for the console server: one plug-in's registered panels.
package Vystorm.vystorm_core.panel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Panels {
    final Plugin owner;
    final Map<String, PanelSpec> specs = new ConcurrentHashMap<>();
    private final Screens screens;

    Panels(Plugin owner, Screens screens) {
        this.owner = owner;
        this.screens = screens;
    }

    /** Adds or replaces a panel; its id is also a navigation target. */
    public void register(String id, PanelSpec spec) { specs.put(id, spec); }

    /** Shows the panel (or its fallback on a client without panels); NONE without access or when unknown. */
    public PanelOpenResult open(Player player, String id) {
        PanelSpec spec = specs.get(id);
        if (spec == null || player == null || !player.isOnline() || !spec.access.test(player)) return PanelOpenResult.NONE;
        if (screens.chestClient(player)) {
            if (spec.fallback == null) return PanelOpenResult.NONE;
            spec.fallback.accept(player);
            return PanelOpenResult.FALLBACK;
        }
        screens.show(player, this, id, spec);
        return PanelOpenResult.PANEL;
    }

    public Map<String, PanelSpec> specs() { return specs; }

    public Plugin owner() { return owner; }

    /** The panel registries of all plug-ins (gui().panels()). */
    public static final class Registry {
        private final Map<Plugin, Panels> owners = new ConcurrentHashMap<>();
        private final Screens screens;

        public Registry(Screens screens) { this.screens = screens; }

        public Panels of(Plugin owner) { return owners.computeIfAbsent(owner, o -> new Panels(o, screens)); }

        /** Unregisters every panel of the plug-in and closes those open. */
        public void release(Plugin owner) {
            Panels panels = owners.remove(owner);
            if (panels != null) screens.closeAll(panels);
        }

        public Iterable<Panels> all() { return owners.values(); }
    }
}
