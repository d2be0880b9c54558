package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Gate upgrades bought with experience levels.
 * Three independent tracks you can mix:
 * <ul>
 *   <li>{@link Track#SIZE} — bigger rings,</li>
 *   <li>{@link Track#BUILD} — faster assembly,</li>
 *   <li>{@link Track#OPEN} — the portal stays up longer.</li>
 * </ul>
 * Bought levels persist in {@code upgrades.yml}.
 */
final class GateUpgrades {

    /** The three independently buyable tracks. */
    enum Track {
        /**
         * Each key is both the config section name under travel-gates.upgrades and the field name
         * per player in upgrades.yml. Renaming one orphans levels already saved under it.
         */
        SIZE("size"), BUILD("build-time"), OPEN("open-time");

        final String key;

        Track(String key) { this.key = key; }

        /** Index by config-style name, the enum name or a short alias; null if unknown. */
        static Track of(String word) {
            if (word == null) return null;
            // Matching ignores case. "build", "buildtime", "open", "opentime" and "time" work only
            // as aliases, after the key and enum-name checks.
            String w = word.toLowerCase(Locale.ROOT);
            for (Track t : values()) {
                if (t.key.equals(w) || t.name().toLowerCase(Locale.ROOT).equals(w)) return t;
            }
            return switch (w) {
                case "build", "buildtime" -> BUILD;
                case "open", "opentime", "time" -> OPEN;
                default -> null;
            };
        }
    }

    /**
     * Parsed, immutable rules of the three tracks; built-in defaults apply where the
     * config has no entries.
     */
    record Rules(
        boolean enabled,
        List<TravelGate.Size> sizes,
        List<Integer> buildSeconds,
        List<Integer> openSeconds,
        Map<Track, List<Integer>> costs
    ) {

        static final List<String> SIZES = List.of("1x2", "2x2", "2x3", "3x3");
        static final List<Integer> BUILD = List.of(5, 4, 3, 2, 1);
        static final List<Integer> SIZE_COSTS = List.of(10, 20, 30);
        static final List<Integer> BUILD_COSTS = List.of(5, 10, 15, 20);
        static final List<Integer> OPEN_EXTRA = List.of(0, 5, 10, 20);
        static final List<Integer> OPEN_COSTS = List.of(5, 10, 20);

        static Rules read(ConfigurationSection c) {
            String p = "travel-gates.upgrades.";
            // Base portal lifetime in seconds, kept within 3..60, default 10. The OPEN track's
            // values are built on top of it.
            int lifetime = Math.clamp(c.getInt("travel-gates.lifetime-seconds", 10), 3, 60);
            List<TravelGate.Size> sizes = new ArrayList<>();
            for (String s : strings(c, p + "size.sizes", SIZES)) sizes.add(TravelGate.Size.parse(s));
            List<Integer> build = new ArrayList<>();
            List<Integer> open = new ArrayList<>();
            for (int s : ints(c, p + "build-time.seconds", BUILD)) build.add(Math.clamp(s, 0, 60));
            // The OPEN track stacks onto the lifetime, so the portal is never SHORTER than
            // without upgrades.
            for (int s : ints(c, p + "open-time.extra-seconds", OPEN_EXTRA))
                open.add(Math.clamp(lifetime + Math.max(0, s), 3, 600));
            Map<Track, List<Integer>> costs = new EnumMap<>(Track.class);
            costs.put(Track.SIZE, positive(ints(c, p + "size.costs", SIZE_COSTS)));
            costs.put(Track.BUILD, positive(ints(c, p + "build-time.costs", BUILD_COSTS)));
            costs.put(Track.OPEN, positive(ints(c, p + "open-time.costs", OPEN_COSTS)));
            return new Rules(c.getBoolean(p + "enabled", true),
                List.copyOf(sizes), List.copyOf(build), List.copyOf(open), costs);
        }

        private static List<String> strings(ConfigurationSection c, String path, List<String> fallback) {
            List<String> list = c.getStringList(path);
            // An empty or missing list falls back to the defaults, so a track can never be
            // configured with zero entries.
            return list.isEmpty() ? fallback : list;
        }

        private static List<Integer> ints(ConfigurationSection c, String path, List<Integer> fallback) {
            List<Integer> list = c.getIntegerList(path);
            return list.isEmpty() ? fallback : list;
        }

        private static List<Integer> positive(List<Integer> list) {
            // Negative costs become 0. A cost of 0 makes that level free, and buy never calls pay
            // for it.
            return list.stream().map(v -> Math.max(0, v)).toList();
        }

        private int values(Track track) {
            return switch (track) {
                case SIZE -> sizes.size();
                case BUILD -> buildSeconds.size();
                case OPEN -> openSeconds.size();
            };
        }

        /** Last buyable level of that track. */
        int maxLevel(Track track) {
            // Level 0 is the base value, so a track needs one more value than it has costs.
            // Defaults: SIZE min(4-1, 3) = 3, BUILD min(5-1, 4) = 4, OPEN min(4-1, 3) = 3.
            return Math.max(0, Math.min(values(track) - 1, costs.get(track).size()));
        }

        /** Levels needed to go from level to level X (1-based). */
        int cost(Track track, int level) {
            // The level is 1-based, from 1 to maxLevel; 0 or anything above maxLevel throws.
            return costs.get(track).get(level - 1);
        }

        /** Track level that changes anything: 0, when buying is off. */
        private int level(Track track, int level) {
            // With buying disabled, every player gets the level 0 value, whatever is stored.
            return enabled ? Math.clamp(level, 0, maxLevel(track)) : 0;
        }

        TravelGate.Size size(int level) {
            return sizes.get(level(Track.SIZE, level));
        }

        /** Build time in ticks at that level. */
        int buildTicks(int level) {
            // 20 ticks per second, e.g. 3 s is 60 ticks.
            return buildSeconds.get(level(Track.BUILD, level)) * 20;
        }

        /** Portal lifetime in ticks at that level. */
        int openTicks(int level) {
            return openSeconds.get(level(Track.OPEN, level)) * 20;
        }

        /** Display value of that track at that level (size name or seconds). */
        String value(Track track, int level) {
            // Unlike size/buildTicks/openTicks, this ignores enabled, so it shows a level's value
            // even while buying is off.
            int l = Math.clamp(level, 0, maxLevel(track));
            return switch (track) {
                case SIZE -> sizes.get(l).toString();
                case BUILD -> String.valueOf(buildSeconds.get(l));
                case OPEN -> String.valueOf(openSeconds.get(l));
            };
        }
    }

    /** Outcome of a {@link #buy} attempt. */
    enum Outcome {
        /** Level bought, XP taken, persisted. */
        BOUGHT,
        /** Track already at its max level. */
        MAXED,
        /** Buyer's levels cannot cover {@link Rules#cost}; persisted levels stay untouched. */
        TOO_FEW_LEVELS,
        /** Buying is switched off via {@code travel-gates.upgrades.enabled}. */
        OFF,
        /** File could not be written; persisted levels stay untouched. */
        FAILED
    }

    /**
     * Holds only levels above 0. A player with no bought level has no entry.
     */
    private final Map<UUID, EnumMap<Track, Integer>> levels = new HashMap<>();
    private final Path file;
    private final AtomicFilesInterface files;
    private Rules rules;

    GateUpgrades(Path file, Rules rules, AtomicFilesInterface files) {
        this.file = file;
        this.rules = rules;
        this.files = files;
        // No file yet means nobody has bought anything; start empty.
        if (!Files.isRegularFile(file)) return;
        ConfigurationSection all = YamlCheck.loadData(file, Logger.getLogger("VystormPortals"))
            .getConfigurationSection("players");
        if (all == null) return;
        for (String key : all.getKeys(false)) {
            try {
                EnumMap<Track, Integer> mine = new EnumMap<>(Track.class);
                for (Track t : Track.values()) {
                    int v = all.getInt(key + "." + t.key, 0);
                    // Zero or negative stored levels are dropped rather than kept as entries.
                    if (v > 0) mine.put(t, v);
                }
                // A key that is not a UUID throws and is skipped; the other players still load.
                if (!mine.isEmpty()) levels.put(UUID.fromString(key), mine);
            } catch (IllegalArgumentException ignored) {
                // malformed uuid entry
            }
        }
    }

    Rules rules() {
        return rules;
    }

    /** Swap in newly read rules. */
    void rules(Rules next) {
        // Stored levels are not trimmed to the new rules. level() clamps on every read, so raising
        // a maximum later brings back levels that were bought earlier.
        this.rules = next;
    }

    /** Bought (and manually set) level of that track for the player, clamped to {@link Rules#maxLevel}. */
    int level(UUID player, Track track) {
        EnumMap<Track, Integer> mine = levels.get(player);
        // A stored level above the current maximum counts as the maximum.
        return Math.min(mine == null ? 0 : mine.getOrDefault(track, 0), rules.maxLevel(track));
    }

    /** Gate size the player can build right now. */
    TravelGate.Size size(UUID player) {
        return rules.size(level(player, Track.SIZE));
    }

    /** Build time in ticks for the player right now. */
    int buildTicks(UUID player) {
        return rules.buildTicks(level(player, Track.BUILD));
    }

    /** Portal lifetime in ticks for the player right now. */
    int openTicks(UUID player) {
        return rules.openTicks(level(player, Track.OPEN));
    }

    /**
     * Try to buy the player's next level of the track. Charges only after the new level
     * was saved: a failed disk write rolls the in-memory level back and returns
     * {@link Outcome#FAILED} INSTEAD of charging.
     *
     * @param pay receives the {@code cost} and takes the XP levels once the bought level is
     *            stored; runs on the caller's thread after the file save
     */
    Outcome buy(UUID player, Track track, int levels, IntConsumer pay) {
        if (!rules.enabled()) return Outcome.OFF;
        int now = level(player, track);
        // This also covers a track with maxLevel 0, so cost is never looked up for a level with no
        // price.
        if (now >= rules.maxLevel(track)) return Outcome.MAXED;
        int cost = rules.cost(track, now + 1);
        if (levels < cost) return Outcome.TOO_FEW_LEVELS;
        // Persist the NEW level FIRST, so XP is never taken without granting the level.
        // On a failed write the exact previous in-memory state is restored.
        EnumMap<Track, Integer> mine = this.levels.computeIfAbsent(player, k -> new EnumMap<>(Track.class));
        // The new level goes into memory before saving, because save() writes the whole map.
        mine.put(track, now + 1);
        try {
            save();
        } catch (IOException failure) {
            // Level 0 is stored as "no entry", so the rollback removes the key instead of writing
            // 0.
            if (now == 0) mine.remove(track);
            else mine.put(track, now);
            Logger.getLogger("VystormPortals").warning("Cannot save upgrades.yml: " + failure.getMessage());
            return Outcome.FAILED;
        }
        // Reached only after a successful save. Free levels skip pay.
        if (cost > 0) pay.accept(cost);
        return Outcome.BOUGHT;
    }

    /**
     * Set a track to a level directly; 0 drops the entry. Persisted immediately.
     */
    void set(UUID player, Track track, int level) throws IOException {
        // The level is clamped to the current maximum. The player's entry is removed once no track
        // stays above 0.
        int value = Math.clamp(level, 0, rules.maxLevel(track));
        EnumMap<Track, Integer> mine = this.levels.computeIfAbsent(player, k -> new EnumMap<>(Track.class));
        if (value == 0) mine.remove(track);
        else mine.put(track, value);
        if (mine.isEmpty()) this.levels.remove(player);
        save();
    }

    private void save() throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        // The file is rewritten from memory each time; players or tracks missing from the map
        // vanish from disk.
        levels.forEach((id, mine) -> mine.forEach((track, level) ->
            yaml.set("players." + id + "." + track.key, level)
        ));
        // The parent directory may not exist on first save.
        Files.createDirectories(file.getParent());
        files.write(file, yaml);
    }
}
