package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The names and travel counts that feed the rankings.
 *
 * <p>The file ({@code players.yml}, {@link #FORMAT}) is written atomically and moved aside
 * instead of overwritten when it cannot be read.
 */
final class PlayerCounts {
    /** Format version written into {@code players.yml}. */
    static final int FORMAT = 1;

    /** One player: the last name seen and the portals travelled. */
    static final class Counts {
        String name;

        long travels;

        Counts(final String name) { this.name = name; }
    }

    /** The players to write, with the version they were taken at. */
    record Snapshot(long version, byte[] bytes) {}

    /**
     * Insertion order fixes the order of players in the written file, and the order of tied
     * players in the rankings.
     */
    private final Map<UUID, Counts> players = new LinkedHashMap<>();

    private final Path file;

    private final AtomicFilesInterface files;

    /**
     * Set only when the file could not be read. While set, nothing is counted or written, so no
     * new players.yml is created in place of the one moved aside.
     */
    private String problem;

    /**
     * Raised on every change. Each snapshot carries it, so an older snapshot can be told from a
     * newer one.
     */
    private long version;

    /**
     * Version of the last snapshot written to disk.
     */
    private long written;

    private boolean dirty;

    PlayerCounts(final Path file, final AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        load();
    }

    private void load() {
        // A null or missing file starts with no players.
        if (file == null || !Files.exists(file)) { return; }

        final YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException broken) {
            // The returned path may be null; the message then names the original file.
            final Path aside = files.moveAside(file);
            // Only the first line of the exception message is kept.
            problem = "players.yml could not be read and was kept as "
                + (aside == null ? file.getFileName() : aside.getFileName())
                + " (" + (broken.getMessage() == null ? broken.getClass().getSimpleName()
                : broken.getMessage().lines().findFirst().orElse("")) + ")"
                + "; trips are not counted until it is fixed and the server restarts";
            return;
        }
        final ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section == null) { return; }
        // Entries that are not sections, or whose key is not a UUID, are skipped.
        for (final String key : section.getKeys(false)) {
            final ConfigurationSection row = section.getConfigurationSection(key);
            if (row == null) { continue; }
            final UUID id;
            try {
                id = UUID.fromString(key);
            } catch (final IllegalArgumentException notAPlayer) { continue; }

            // A row without a name loads with a null name.
            final Counts counts = new Counts(row.getString("name"));
            // A missing count reads as 0 and a negative one is raised to 0.
            counts.travels = Math.max(0L, row.getLong("travels"));
            players.put(id, counts);
        }
    }

    /** Why counting is off, or {@code null} when everything is fine. */
    String problem() { return problem; }

    /** A player was seen under this name. */
    void name(final UUID player, final String name) {
        // A blank name is ignored, and so is a repeat of the current name, so neither marks the
        // data as changed.
        if (player == null || name == null || name.isBlank() || problem != null) { return; }

        final Counts counts = players.get(player);
        if (counts == null) {
            players.put(player, new Counts(name));
        } else if (name.equals(counts.name)) {
            return;
        } else {
            counts.name = name;
        }
        changed();
    }

    /** A portal was travelled, optionally under a new name. */
    void travelled(final UUID player, final String name) {
        if (player == null || problem != null) { return; }

        // A new entry takes the name as given, even when it is null.
        final Counts counts = players.computeIfAbsent(player, id -> new Counts(name));
        if (name != null && !name.isBlank()) { counts.name = name; }
        counts.travels++;
        changed();
    }

    private void changed() {
        dirty = true;
        version++;
    }

    String nameOf(final UUID player) {
        final Counts counts = players.get(player);
        return counts == null ? null : counts.name;
    }

    long travels(final UUID player) {
        final Counts counts = players.get(player);
        return counts == null ? 0L : counts.travels;
    }

    /** The most travelled players, most first. */
    List<Map.Entry<UUID, Counts>> topTravels(final int n) {
        final List<Map.Entry<UUID, Counts>> rows = new ArrayList<>();
        for (final Map.Entry<UUID, Counts> e : players.entrySet()) {
            // Players with no travels are left out of the rankings.
            if (e.getValue().travels > 0) { rows.add(e); }
        }
        // List.sort is stable, so equal counts keep map order, which is first seen.
        rows.sort(Comparator.<Map.Entry<UUID, Counts>>comparingLong(e -> e.getValue().travels)
            .reversed());
        // The result is a view of the sorted list. A negative n makes subList throw.
        return rows.size() > n ? rows.subList(0, n) : rows;
    }

    /** The players to write, once per change, or {@code null} when there is nothing to write. */
    Snapshot takeChanges() {
        // Nothing is written while the file problem stands.
        if (!dirty || problem != null) { return null; }

        // Cleared when the snapshot is taken. If writing fails, failed() sets it again so the next
        // call builds a fresh snapshot.
        dirty = false;
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
            "Vystorm Portals: last known name and trips of each player, for the rankings"
                + " portals:travels and portals:built.",
            "Written by the plugin; stop the server before editing."));
        yaml.set("format", FORMAT);
        yaml.createSection("players");
        for (final Map.Entry<UUID, Counts> e : players.entrySet()) {
            final String base = "players." + e.getKey();
            // A null name is not written, and it loads back as null.
            if (e.getValue().name != null) { yaml.set(base + ".name", e.getValue().name); }
            yaml.set(base + ".travels", e.getValue().travels);
        }
        // The bytes are built now, so write() never touches the player map.
        return new Snapshot(version, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a snapshot unless a newer one has already been written. */
    synchronized void write(final Snapshot snapshot) throws IOException {
        // A snapshot older than the last one written is dropped, so a late write cannot undo a
        // newer one. An equal version is written again.
        if (snapshot == null || snapshot.version() < written) { return; }

        Files.createDirectories(file.getParent());
        files.write(file, snapshot.bytes());
        written = snapshot.version();
    }

    /**
     * Forces the next takeChanges() to return a snapshot after a failed write.
     */
    void failed() { dirty = true; }
}
