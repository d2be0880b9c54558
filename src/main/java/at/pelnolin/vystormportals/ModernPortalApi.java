/*
 * Supplies nether-portal delay game rules as constants and respawn locations, passing the resolve
 * flag through.
 */
package at.pelnolin.vystormportals;

import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class ModernPortalApi implements PortalApi {
    @Override
    public List<GameRule<Integer>> delays() {
        return List.of(
                GameRules.PLAYERS_NETHER_PORTAL_DEFAULT_DELAY,
                GameRules.PLAYERS_NETHER_PORTAL_CREATIVE_DELAY);
    }

    /**
     * Unlike the name-lookup variant, the resolve flag reaches the player's respawn lookup.
     */
    @Override public Location respawn(Player player, boolean resolve) {
        return player.getRespawnLocation(resolve);
    }
}
