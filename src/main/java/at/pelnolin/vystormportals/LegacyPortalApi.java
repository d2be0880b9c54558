/*
 * Supplies nether-portal delay game rules and respawn locations by looking up the two delay rules
 * by their string names. Respawn lookup ignores the resolve flag and calls the no-argument getter.
 */
package at.pelnolin.vystormportals;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class LegacyPortalApi implements PortalApi {
    @Override
    public List<GameRule<Integer>> delays() {
        // A name the server does not know maps to null and is dropped, and a rule that is not
        // integer-typed is dropped too, so the list may hold zero, one or two rules.
        return Stream.of("playersNetherPortalDefaultDelay", "playersNetherPortalCreativeDelay")
                .map(GameRule::getByName)
                .filter(Objects::nonNull)
                .filter(rule -> rule.getType() == Integer.class)
                .map(LegacyPortalApi::integerRule)
                .toList();
    }

    /**
     * The cast is unchecked; it relies on the type filter in delays having admitted only rules
     * whose type is Integer.class.
     */
    private static GameRule<Integer> integerRule(GameRule<?> rule) {
        return (GameRule<Integer>) rule;
    }

    /**
     * The resolve argument is not passed on here.
     */
    @Override public Location respawn(Player player, boolean resolve) { return player.getRespawnLocation(); }
}
