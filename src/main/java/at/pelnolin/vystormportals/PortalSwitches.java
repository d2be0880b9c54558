package at.pelnolin.vystormportals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The on/off settings of the plugin, each with its default. Every read passes the default
 * explicitly, since a missing key must not depend on what config.yml happens to contain.
 */
final class PortalSwitches {

    private PortalSwitches() {
    }

    /** Every switch path with its default, in the order the config editor lists them. */
    private static final Map<String, Boolean> DEFAULTS = defaults();

    private static Map<String, Boolean> defaults() {
        Map<String, Boolean> d = new LinkedHashMap<>();
        d.put("manual-portals.enabled", true);
        d.put("menu.enabled", true);
        d.put("designer.enabled", true);
        d.put("maintenance.enabled", true);
        d.put("opening-hours.enabled", true);
        d.put("trips.enabled", true);
        d.put("flat-portals.enabled", true);
        d.put("doors.enabled", true);
        d.put("rankings.enabled", true);
        d.put("tutorial.enabled", true);
        d.put("import.enabled", true);
        d.put("travel-gates.enabled", true);
        d.put("travel-gates.homes.enabled", true);
        d.put("travel-gates.warps.enabled", true);
        d.put("travel-gates.upgrades.enabled", true);
        d.put("spawn.enabled", true);
        // The options below only refine a feature, so they get a label but no feature toggle.
        // Those that move players or carry more than asked for are off until switched on.
        d.put("travel-gates.bring-from-home", false);
        d.put("spawn.on-first-join", false);
        d.put("spawn.on-join", false);
        d.put("spawn.on-respawn", false);
        d.put("entity-travel.private-hunters", false);
        d.put("entity-travel.tnt-and-falling-blocks", false);
        d.put("use-world-links", true);
        d.put("nether-portals.match-size", true);
        return d;
    }

    /** Switches that become toggleable features in the config editor: the "enabled" keys. */
    static final Set<String> DECLARED = Set.copyOf(DEFAULTS.keySet().stream()
            .filter(path -> path.endsWith(".enabled")).toList());

    /** Keys read only when the plugin is enabled, so a change needs a restart. */
    static final List<String> RESTART = List.of("tutorial.enabled", "travel-gates.short-commands",
            "spawn.short-commands");

    /** Every switch path, features first, then the options that refine them. */
    static List<String> all() {
        return List.copyOf(DEFAULTS.keySet());
    }

    /** The language key of the switch's short name, e.g. "feature-names.trips.enabled". */
    static String labelKey(String path) {
        return "feature-names." + path;
    }

    /** The language key of the switch's one-line description, e.g. "features.trips.enabled". */
    static String descriptionKey(String path) {
        return "features." + path;
    }

    /**
     * The raw switch, without the switches it depends on; callers check those themselves so they
     * can say which one is missing. A path without a known default reads as off.
     */
    static boolean on(ConfigurationSection c, String path) {
        return c.getBoolean(path, DEFAULTS.getOrDefault(path, false));
    }

    /** A behaviour that stays off unless the config turns it on. */
    static boolean onOff(ConfigurationSection c, String path) {
        return c.getBoolean(path, false);
    }

    static boolean manual(ConfigurationSection c) {
        return on(c, "manual-portals.enabled");
    }

    /** The portal menu lists manual portals, so it needs them on as well. */
    static boolean menu(ConfigurationSection c) {
        return on(c, "menu.enabled") && manual(c);
    }

    /** Styles belong to manual portals, so the designer needs them on as well. */
    static boolean designer(ConfigurationSection c) {
        return on(c, "designer.enabled") && manual(c);
    }

    /** Whether pausing counts; the paused flag of a portal is ignored while this is off. */
    static boolean maintenance(ConfigurationSection c) {
        return on(c, "maintenance.enabled");
    }

    /** Door portals are manual portals, so they are off with manual portals too. */
    static boolean doors(ConfigurationSection c) {
        return on(c, "doors.enabled") && manual(c);
    }

    /**
     * Flat portals are manual portals, so their surfaces and lighting are off with manual portals
     * too.
     */
    static boolean flat(ConfigurationSection c) {
        return on(c, "flat-portals.enabled") && manual(c);
    }

    /** Spawn has its own switch, independent of travel gates and manual portals. */
    static boolean spawn(ConfigurationSection c) {
        return on(c, "spawn.enabled");
    }
}
