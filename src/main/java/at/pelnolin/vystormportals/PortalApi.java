/*
 * Picks, once when the interface is initialised, the adapter that supplies the delay game rules
 * and player respawn lookups. INSTANCE is the reflectively loaded modern adapter only when a
 * GameRules class exists and Player has getRespawnLocation(boolean); otherwise it is the legacy
 * adapter.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.compat.ServerCompat;

import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.entity.Player;

interface PortalApi {
    PortalApi INSTANCE = select(ServerCompat.hasClass("org.bukkit.GameRules"), hasRespawnLookup(Player.class));

    List<GameRule<Integer>> delays();

    Location respawn(Player player, boolean resolve);

    static boolean hasRespawnLookup(Class<?> type) {
        try {
            // getMethod sees only public methods, inherited ones included.
            type.getMethod("getRespawnLocation", boolean.class);
            return true;
        } catch (NoSuchMethodException missing) {
            return false;
        }
    }

    static PortalApi select(boolean gameRules, boolean respawnLookup) {
        if (gameRules && respawnLookup) {
            try {
                // Loading by name keeps the legacy path from linking this class; a failure here,
                // raised while initialising INSTANCE, surfaces as ExceptionInInitializerError.
                return (PortalApi) Class.forName("at.pelnolin.vystormportals.ModernPortalApi").getConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot load bundled Paper adapter", failure);
            }
        }
        return new LegacyPortalApi();
    }
}
