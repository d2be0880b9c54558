// Stand-in of Paper/Bukkit for the console server: game rules by name, typed.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GameRule<T> implements Keyed {
    private static final Map<String, GameRule<?>> BY_NAME = new LinkedHashMap<>();
    public static final GameRule<Integer> PLAYERS_NETHER_PORTAL_DEFAULT_DELAY = new GameRule<>("playersNetherPortalDefaultDelay", Integer.class, 80);
    public static final GameRule<Integer> PLAYERS_NETHER_PORTAL_CREATIVE_DELAY = new GameRule<>("playersNetherPortalCreativeDelay", Integer.class, 1);
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class, false);

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    private GameRule(String name, Class<T> type, T defaultValue) {
        this.name = name; this.type = type; this.defaultValue = defaultValue;
        BY_NAME.put(name, this);
    }
    /**
     * Only the four rules declared here are registered, so any other Bukkit game rule name gives
     * null.
     */
    public static GameRule<?> getByName(String name) { return BY_NAME.get(name); }
    public String getName() { return name; }
    public Class<T> getType() { return type; }
    public T getDefaultValue() { return defaultValue; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name); }
    @Override public String toString() { return name; }
}
