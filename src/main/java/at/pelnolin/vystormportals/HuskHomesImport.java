/*
 * Reads HuskHomes homes and warps from its SQLite or MySQL/MariaDB database into Row records, then
 * turns them into travel points. read() loads HuskHomes's config.yml, resolves table names and
 * opens the connection; apply() then sanitises each name into a key, gives colliding sources
 * numbered keys, skips rows whose world cannot be resolved and keeps any entry that already
 * exists. Nothing is written until all rows are processed, and then through a single
 * TravelPoints.addAll call.
 */
package at.pelnolin.vystormportals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One-time import of {@code plugins/HuskHomes} data into this plugin's travel
 * points. Homes and warps are separate namespaces here, so their names can
 * be copied without collisions.
 *
 * <p>The reader uses HuskHomes's own database.type, credentials, table name
 * overrides and SQLite file.
 */
final class HuskHomesImport {

    record Row(UUID owner, String name, String worldName, String worldUuid,
               double x, double y, double z, float yaw, float pitch) {}

    record Outcome(int homes, int warps, int existing, int noWorld) {}

    private HuskHomesImport() {}

    /** All homes (owner set) and warps (owner null) in the configured database. */
    static List<Row> read(Path huskHomes) throws IOException, SQLException {
        // The config is required because it selects the database type and table names; without it
        // nothing can be read.
        Path config = huskHomes.resolve("config.yml");
        if (!Files.isRegularFile(config)) {
            throw new IOException("plugins/HuskHomes/config.yml not found");
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config.toFile());
        String homes = table(yaml, "HOME_DATA", "huskhomes_homes");
        String warps = table(yaml, "WARP_DATA", "huskhomes_warps");
        String positions = table(yaml, "SAVED_POSITION_DATA", "huskhomes_saved_positions");
        String coordinates = table(yaml, "POSITION_DATA", "huskhomes_position_data");
        // Each home or warp row (alias t) points to a saved position (s) holding the name, which
        // points to a position (p) holding world and coordinates.
        String join = " JOIN " + positions + " s ON t.saved_position_id = s.id"
            + " JOIN " + coordinates + " p ON s.position_id = p.id";
        String select = "s.name, p.world_name, p.world_uuid, p.x, p.y, p.z, p.yaw, p.pitch";
        List<Row> rows = new ArrayList<>();
        try (Connection connection = open(yaml, huskHomes); Statement query = connection.createStatement()) {
            try (ResultSet rs = query.executeQuery(
                "SELECT t.owner_uuid, " + select + " FROM " + homes + " t" + join
            )) {
                while (rs.next()) {
                    UUID owner;
                    try {
                        // A null or malformed owner_uuid makes fromString throw, and that home is
                        // skipped rather than aborting the import.
                        owner = UUID.fromString(rs.getString(1));
                    } catch (RuntimeException broken) {
                        continue;
                    }
                    // Column 1 of the home query is the owner, so the shared columns start at 2;
                    // the warp query has no owner column and starts at 1.
                    rows.add(row(owner, rs, 2));
                }
            }
            try (ResultSet rs = query.executeQuery(
                "SELECT " + select + " FROM " + warps + " t" + join
            )) {
                while (rs.next()) rows.add(row(null, rs, 1));
            }
        }
        return rows;
    }

    private static Row row(UUID owner, ResultSet rs, int column) throws SQLException {
        // Reads the eight shared columns in select order: name, world name, world UUID, x, y, z,
        // yaw, pitch.
        return new Row(owner, rs.getString(column), rs.getString(column + 1),
            rs.getString(column + 2), rs.getDouble(column + 3), rs.getDouble(column + 4),
            rs.getDouble(column + 5), rs.getFloat(column + 6), rs.getFloat(column + 7));
    }

    /**
     * Table names come from the HuskHomes config, so the value is checked
     * with a conservative identifier rule before it enters SQL text.
     */
    private static String table(YamlConfiguration yaml, String key, String fallback) {
        String table = yaml.getString("database.table_names." + key, fallback);
        // A missing value or one that fails the pattern, for example containing a dot or space,
        // falls back to the default table name.
        return table != null && table.matches("[A-Za-z0-9_]{1,64}") ? table : fallback;
    }

    private static Connection open(YamlConfiguration yaml, Path huskHomes)
            throws SQLException, IOException {
        // The type is upper-cased, so "sqlite" or "MariaDB" in the config also match.
        String type = yaml.getString("database.type", "SQLITE").toUpperCase(Locale.ROOT);
        switch (type) {
            case "SQLITE" -> {
                Path sqlite = huskHomes.resolve("HuskHomesData.db");
                if (!Files.isRegularFile(sqlite)) {
                    throw new IOException("HuskHomesData.db not found");
                }
                driver("org.sqlite.JDBC");
                return DriverManager.getConnection("jdbc:sqlite:" + sqlite.toAbsolutePath());
            }
            case "MYSQL", "MARIADB" -> {
                // MySQL and MariaDB share the same database.credentials section.
                String base = "database.credentials.";
                String parameters = yaml.getString(base + "parameters", "");
                // The parameters string is appended directly after the database name, so it has to
                // carry its own leading "?".
                String url = "jdbc:mysql://" + yaml.getString(base + "host", "localhost")
                    + ":" + yaml.getInt(base + "port", 3306)
                    + "/" + yaml.getString(base + "database", "HuskHomes")
                    + (parameters == null ? "" : parameters);
                driver("com.mysql.cj.jdbc.Driver");
                return DriverManager.getConnection(url,
                    yaml.getString(base + "username", "root"),
                    yaml.getString(base + "password", ""));
            }
            default -> throw new IOException(
                "HuskHomes database type " + type + " is not supported (SQLITE, MYSQL, MARIADB)");
        }
    }

    private static void driver(String name) {
        try {
            // Loading the class lets the driver register itself with DriverManager; if it is
            // absent, getConnection reports the missing driver.
            Class.forName(name);
        } catch (ClassNotFoundException | LinkageError present) {
            // A driver registered elsewhere can still serve the connection.
        }
    }

    /** Stable, config-safe target name. */
    static String key(String source) {
        // Every character outside a-z, 0-9, underscore and hyphen becomes an underscore, so "Base
        // #1" gives "base__1"; null or empty input ends as "home".
        String key = (source == null ? "" : source).toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_-]", "_");
        if (key.length() > 32) key = key.substring(0, 32);
        return key.isEmpty() ? "home" : key;
    }

    static Outcome apply(List<Row> rows, TravelPoints points,
                         BiFunction<String, String, UUID> world) throws IOException {
        return apply(rows, points, world, ignored -> {});
    }

    /**
     * Copies rows whose world is present. Existing entries are kept. Sanitisation
     * can map several names to one key, so every source is processed separately and
     * receives a numbered key that is unique before any write starts.
     */
    static Outcome apply(List<Row> rows, TravelPoints points,
                         BiFunction<String, String, UUID> world,
                         Consumer<String> report) throws IOException {
        Map<UUID, Map<String, TravelPoints.Point>> homes = new HashMap<>();
        Map<String, TravelPoints.Point> warps = new HashMap<>();
        int existing = 0;
        int noWorld = 0;
        record Source(UUID owner, String key) {}
        // A normal source can legitimately end in -N after sanitising. Reserve all
        // keys up front so a numbered key never takes another source's own key.
        Map<Source, Row> canonical = new HashMap<>();
        // Pre-filling with every plain key makes the numbering loop skip keys that some other
        // source will use as its own key.
        Set<Source> assigned = new HashSet<>();
        for (Row row : rows) assigned.add(new Source(row.owner(), key(row.name())));
        // Sorting makes duplicate collisions receive the same numbered keys for the
        // same source data regardless of the database row order.
        rows = rows.stream().sorted(Comparator
            .comparing((Row row) -> Objects.toString(row.name(), ""))
            .thenComparing(row -> Objects.toString(row.worldUuid(), ""))
            .thenComparing(row -> Objects.toString(row.worldName(), ""))
            .thenComparingDouble(Row::x).thenComparingDouble(Row::y).thenComparingDouble(Row::z)).toList();
        // Keys are per owner; warps share the null owner, so homes and warps never collide.
        for (Row row : rows) {
            UUID worldId = world.apply(row.worldUuid(), row.worldName());
            String key = key(row.name());
            Source source = new Source(row.owner(), key);
            Row prior = canonical.putIfAbsent(source, row);
            // A second row with the same key gets a numbered key only if it differs from the first
            // in name (ignoring case), world or coordinates; an exact duplicate keeps the key and
            // is later counted as existing. Example: "My Home" sorts before "my_home", keeps
            // "my_home", and "my_home" moves to "my_home-2".
            if (prior != null && (
                !Objects.toString(prior.name(), "").equalsIgnoreCase(Objects.toString(row.name(), ""))
                    || !Objects.equals(prior.worldName(), row.worldName())
                    || !Objects.equals(prior.worldUuid(), row.worldUuid())
                    || prior.x() != row.x() || prior.y() != row.y() || prior.z() != row.z()
            )) {
                String base = key;
                for (int number = 2; ; number++) {
                    String suffix = "-" + number;
                    // The base is cut so the result stays within 32 characters: a 32-character
                    // base with "-2" keeps its first 30 characters.
                    key = base.substring(0, Math.min(base.length(), 32 - suffix.length())) + suffix;
                    // add returns false while the key is taken, so the number rises until a free
                    // key is found and reserved.
                    if (assigned.add(new Source(row.owner(), key))) break;
                }
            }
            String origin = (row.owner() == null ? "warp" : row.owner()) + " | "
                + row.name() + " | " + row.worldName() + " (" + row.worldUuid() + ") | "
                + key + " | ";
            // The world is resolved from the UUID and name before this check, so a row whose world
            // is not loaded is only reported and counted, never stored.
            if (worldId == null) {
                noWorld++;
                report.accept(origin + "Load this world and retry /vportal import huskhomes.");
                continue;
            }
            TravelPoints.Point point = new TravelPoints.Point(worldId, row.x(), row.y(),
                row.z(), row.yaw(), row.pitch());
            int before = existing;
            if (row.owner() == null) {
                // A key already stored, or claimed by an earlier row in this run, counts as
                // existing and the stored point stays.
                if (points.warps().containsKey(key) || warps.putIfAbsent(key, point) != null) existing++;
            } else {
                Map<String, TravelPoints.Point> mine =
                    homes.computeIfAbsent(row.owner(), ignored -> new HashMap<>());
                if (points.homes(row.owner()).containsKey(key) || mine.putIfAbsent(key, point) != null) existing++;
            }
            report.accept(origin + (existing == before ? "Imported."
                : "Existing entry kept. Rename the source to import it separately."));
        }
        int homeCount = homes.values().stream().mapToInt(Map::size).sum();
        // addAll is skipped when there is nothing new, so an import that changes nothing writes
        // nothing.
        if (homeCount > 0 || !warps.isEmpty()) points.addAll(homes, warps);
        return new Outcome(homeCount, warps.size(), existing, noWorld);
    }
}
