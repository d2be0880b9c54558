// Stand-in of Paper/Bukkit for the console server: the newer holder of game rule constants (its presence is probed by name).
package org.bukkit;

public final class GameRules {
    public static final GameRule<Integer> PLAYERS_NETHER_PORTAL_DEFAULT_DELAY = GameRule.PLAYERS_NETHER_PORTAL_DEFAULT_DELAY;
    public static final GameRule<Integer> PLAYERS_NETHER_PORTAL_CREATIVE_DELAY = GameRule.PLAYERS_NETHER_PORTAL_CREATIVE_DELAY;

    private GameRules() {}
}
