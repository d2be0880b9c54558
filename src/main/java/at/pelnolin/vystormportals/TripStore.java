/*
 * Holds portal trips, each an id, an owner UUID and an ordered stop list, keyed by owner and id,
 * and stores them as a schema-1 YAML file. Loading is strict: a wrong schema, a malformed entry, a
 * duplicate key or an exceeded cap stops construction with an exception instead of skipping data.
 * Each write copies the map, saves it, and replaces the field only after the write returns.
 * Because of this, renameStop can hand back the untouched old map for restoreStops to write again.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class TripStore {
    private final AtomicFilesInterface files;
    private final Path file;
    private Map<String, PortalTrip> trips = new LinkedHashMap<>();

    TripStore(Path file, AtomicFilesInterface files) throws Exception {
        this.files = files;
        this.file = file;
        if (!Files.exists(file)) return;
        var yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        // The schema must be the integer 1. A string "1" or a missing key is rejected.
        if (!yaml.isInt("schema") || yaml.getInt("schema") != 1)
            throw new IOException("Unsupported trip schema");
        ConfigurationSection section = yaml.getConfigurationSection("trips");
        if (section == null) throw new IOException("Missing trips");
        for (String number : section.getKeys(false)) {
            var trip = section.getConfigurationSection(number);
            if (trip == null) throw new IOException("Invalid trip");
            if (!trip.isString("id") || !trip.isString("owner") || !trip.isList("stops")
                    || trip.getList("stops").stream().anyMatch(value -> !(value instanceof String)))
                throw new IOException("Invalid trip fields");
            var loaded = new PortalTrip(trip.getString("id"), UUID.fromString(trip.getString("owner")),
                    trip.getStringList("stops"));
            // The caps are 256 trips in total and 16 per owner, checked after each insert. The
            // numeric section keys from the file are ignored, and each key is rebuilt from owner
            // and id.
            if (trips.put(key(loaded.owner(), loaded.id()), loaded) != null || trips.size() > 256)
                throw new IOException("Duplicate/excess trips");
            if (all(loaded.owner()).size() > 16) throw new IOException("Excess trips for player");
        }
    }

    private static String key(UUID owner, String id) { return owner + "/" + id; }

    PortalTrip get(UUID owner, String id) { return trips.get(key(owner, id)); }

    List<PortalTrip> all(UUID owner) {
        return trips.values().stream().filter(trip -> trip.owner().equals(owner)).toList();
    }

    /**
     * Returns 0 when the candidate may be stored, otherwise the cap that blocks it. Replacing an
     * existing id never raises a count, so it gets 0 even at a cap. An owner holding 16 other
     * trips gets 16, and a new id when 256 trips exist overall gets 256.
     */
    int limit(UUID owner, String candidate) {
        if (get(owner, candidate) != null) return 0;
        if (all(owner).size() >= 16) return 16;
        return trips.size() >= 256 ? 256 : 0;
    }

    Map<String, PortalTrip> renameStop(String old, String name) throws IOException {
        var before = trips;
        var next = new LinkedHashMap<>(trips);
        next.replaceAll((key, trip) -> trip.stops().contains(old)
                ? new PortalTrip(trip.id(), trip.owner(),
                trip.stops().stream().map(stop -> stop.equals(old) ? name : stop).toList()) : trip);
        // When no trip held old, replaceAll put back the same objects, so the maps compare equal.
        // Nothing is then written, and the empty map tells restoreStops there is nothing to undo.
        if (next.equals(before)) return Map.of();
        save(next);
        return before;
    }

    void restoreStops(Map<String, PortalTrip> before) throws IOException {
        if (!before.isEmpty()) save(before);
    }

    void put(PortalTrip trip) throws IOException {
        var next = new LinkedHashMap<>(trips);
        // Replacing an existing key keeps its position in the LinkedHashMap. A cap violation
        // throws before save, so trips stays unchanged.
        next.put(key(trip.owner(), trip.id()), trip);
        if (next.size() > 256 || next.values().stream()
                .filter(value -> value.owner().equals(trip.owner())).count() > 16)
            throw new IllegalArgumentException("limit");
        save(next);
    }

    void remove(PortalTrip trip) throws IOException {
        var next = new LinkedHashMap<>(trips);
        next.remove(key(trip.owner(), trip.id()));
        save(next);
    }

    private void save(Map<String, PortalTrip> next) throws IOException {
        var yaml = new YamlConfiguration();
        yaml.set("schema", 1);
        // The trips section is created even when next is empty, so the constructor's missing-trips
        // check passes when the file is read again.
        yaml.createSection("trips");
        int index = 0;
        for (var trip : next.values()) {
            // Entries are written under sequential indices in map order, for example trips.0.id
            // and then trips.1.id.
            String p = "trips." + index++ + ".";
            yaml.set(p + "id", trip.id());
            yaml.set(p + "owner", trip.owner().toString());
            yaml.set(p + "stops", trip.stops());
        }
        Files.createDirectories(file.getParent());
        files.write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        trips = next;
    }
}
