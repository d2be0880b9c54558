package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stored spawn points: the regular spawn and the first-join spawn, each server-wide or per world.
 *
 * <p>Point shapes are {@link TravelPoints}'s.
 */
final class SpawnPoints {

    private final Path file;
    private final AtomicFilesInterface files;

    /** Where a spawn point applies. */
    enum Scope {
        SERVER, WORLD;

        static Scope read(ConfigurationSection c) {
            // A missing section or key means server. Any value other than "world", ignoring case,
            // also means server.
            return "world".equalsIgnoreCase(c == null ? null : c.getString("spawn.scope", "server")) ? WORLD : SERVER;
        }
    }

    /**
     * Whose arrival a point serves.
     *
     * <ul>
     *   <li>{@link #SPAWN} - the regular spawn,
     *   <li>{@link #FIRST} - the first-join spawn.
     * </ul>
     */
    enum Kind {
        /**
         * These strings are the section names in the file. Changing them stops existing files from
         * being read back.
         */
        SPAWN("server", "worlds"),
        FIRST("first-server", "first-worlds");

        final String serverKey;
        final String worldsKey;

        Kind(String serverKey, String worldsKey) {
            this.serverKey = serverKey;
            this.worldsKey = worldsKey;
        }
    }

    private final Map<Kind, TravelPoints.Point> server = new EnumMap<>(Kind.class);
    private final Map<Kind, Map<UUID, TravelPoints.Point>> worlds = new EnumMap<>(Kind.class);

    SpawnPoints(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        // Every kind gets its map before the early return, so worlds.get(kind) is never null
        // later.
        for (Kind k : Kind.values()) worlds.put(k, new HashMap<>());
        // Without a file, points live only in memory. save() also returns early without writing.
        if (file == null || !Files.isRegularFile(file)) return;
        YamlConfiguration yaml = YamlCheck.loadData(file, Logger.getLogger("VystormPortals"));
        for (Kind k : Kind.values()) {
            TravelPoints.read(yaml.getConfigurationSection(k.serverKey)).ifPresent(p -> server.put(k, p));
            ConfigurationSection w = yaml.getConfigurationSection(k.worldsKey);
            if (w == null) continue;
            for (String key : w.getKeys(false)) {
                try {
                    // A malformed uuid key makes UUID.fromString throw IllegalArgumentException,
                    // which drops only that entry.
                    TravelPoints.read(w.getConfigurationSection(key))
                            .ifPresent(p -> worlds.get(k).put(UUID.fromString(key), p));
                } catch (IllegalArgumentException skipped) {
                    // Keys are uuids, but a hand-edit with a typo loses one world rather than the whole file.
                }
            }
        }
    }

    /** The regular spawn point for this scope, or empty when nothing is set. */
    Optional<TravelPoints.Point> resolve(Scope scope, UUID world) {
        return resolve(Kind.SPAWN, scope, world);
    }

    Optional<TravelPoints.Point> resolve(Kind kind, Scope scope, UUID world) {
        // The world argument is ignored for server scope. An unknown or null world gives empty,
        // since HashMap returns null for it.
        return Optional.ofNullable(
                scope == Scope.WORLD ? worlds.get(kind).get(world) : server.get(kind));
    }

    /** Sets and persists the regular spawn point for this scope. */
    void set(Scope scope, TravelPoints.Point point) throws IOException {
        set(Kind.SPAWN, scope, point);
    }

    void set(Kind kind, Scope scope, TravelPoints.Point point) throws IOException {
        // A world point is keyed by the point's own world and replaces any earlier one.
        if (scope == Scope.WORLD) worlds.get(kind).put(point.world(), point);
        else server.put(kind, point);
        // The in-memory change is already made when the write happens, so it stays even if save()
        // throws.
        save();
    }

    boolean clear(Kind kind, Scope scope, UUID world) throws IOException {
        boolean had = scope == Scope.WORLD
                ? worlds.get(kind).remove(world) != null
                : server.remove(kind) != null;
        // The file is rewritten only when something was actually removed.
        if (had) save();
        return had;
    }

    private void save() throws IOException {
        if (file == null) return;
        // A fresh document is built from memory, so any edit made to the file since loading is
        // overwritten.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Kind k : Kind.values()) {
            if (server.get(k) != null) TravelPoints.write(yaml.createSection(k.serverKey), server.get(k));
            // The dotted path nests each world under the worlds section, matching how the
            // constructor reads it.
            worlds.get(k).forEach((id, p) -> TravelPoints.write(yaml.createSection(k.worldsKey + "." + id), p));
        }
        Files.createDirectories(file.getParent());
        files.write(file, yaml);
    }
}
