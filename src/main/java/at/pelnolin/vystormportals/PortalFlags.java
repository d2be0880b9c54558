package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.util.EnumMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Optional bridge to the regional flags in {@code vystorm-core}.
 *
 * <p>Without the core, or with a core that lacks area flags, every intent is allowed
 * ({@link #NONE}).
 */
interface PortalFlags {
    enum Key {
        USE("portals-use"),
        CREATE("portals-create"),

        /** Checked by location only, without a player. */
        ENTITIES("entity-travel"),
        GATES("travel-gates"),
        COMMANDS("teleport-commands");

        final String id;
        Key(final String id) { this.id = id; }
    }

    /** All intents allowed, correct for "no region", "older core" and unit tests. */
    PortalFlags NONE = (key, player, at, tell) -> true;

    /** Registers the five flags when the core exports them and otherwise remains neutral. */
    static PortalFlags register(final API core, final Plugin plugin, final Lang lang) {
        if (core == null) { return NONE; }

        try {
            // Older cores lack CoreApi.has and throw NoSuchMethodError, which is read as no flags.
            if (!CoreApi.has("area-flags")) { return NONE; }
        } catch (final NoSuchMethodError olderCore) {
            return NONE;
        }
        return new Registered(core, plugin, lang);
    }

    /** Allows/rejects; {@code tell} writes the denial text. */
    boolean allowed(Key key, Player player, Location at, boolean tell);

    /** The flag anchor of a portal: its origin in the world. */
    static Location origin(final World world, final ViewFrame frame) {
        final Point3 point = frame.origin();

        return new Location(world, point.x(), point.y(), point.z());
    }

    final class Registered implements PortalFlags {
        private final EnumMap<Key, AreaFlag> flags = new EnumMap<>(Key.class);

        Registered(final API core, final Plugin plugin, final Lang lang) {
            final AreaFlags registry = core.area().flags();
            for (final Key key : Key.values()) {
                // The id names the flag in the core and the language keys "area-flag.<id>" and
                // "area-flag.<id>-desc".
                final String label = "area-flag." + key.id;
                flags.put(key, registry.register(
                    plugin, key.id,
                    key == Key.ENTITIES ? AreaFlag.Kind.WORLD : AreaFlag.Kind.PLAYER,
                    lang == null ? key.id : lang.ref(label),
                    lang == null ? key.id : lang.ref(label + "-desc")));
            }
        }

        @Override
        public boolean allowed(final Key key, final Player player, final Location at, final boolean tell) {
            final AreaFlag flag = flags.get(key);
            // ENTITIES ignores the player and tell and judges the location alone.
            if (key == Key.ENTITIES) { return flag.allowed(at); }

            return tell ? flag.allowedOrTell(player, at) : flag.allowed(player, at);
        }
    }
}
