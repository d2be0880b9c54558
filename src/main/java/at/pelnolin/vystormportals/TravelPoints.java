/*
 * Keeps players' homes and server-wide warps in memory and stores both in one YAML file, under
 * homes.<owner>.<name> and warps.<name>. The constructor loads every entry that parses and skips
 * the rest. After that, each change builds copies of the maps and writes the whole file through
 * save. Because no stored map is changed after construction, a view from homes or warps keeps the
 * state it had when it was taken.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Homes and named warps stored together in one file. */
final class TravelPoints {
    /**
     * Names are 1 to 32 characters from lowercase letters, digits, underscore and hyphen. They
     * contain no dot, so each name stays a single YAML path segment in save.
     */
    static final String NAME = "[a-z0-9_-]{1,32}";

    /**
     * A NaN yaw or pitch means the angle was missing from the file, and write leaves it out again.
     */
    record Point(UUID world, double x, double y, double z, float yaw, float pitch) {}

    private final AtomicFilesInterface files;
    private Map<UUID, TreeMap<String, Point>> homes = new HashMap<>();
    private TreeMap<String, Point> warps = new TreeMap<>();
    private final Path file;
    TravelPoints(Path file, AtomicFilesInterface files) { this.files = files; this.file = file; if (!Files.isRegularFile(file)) return;
        var yaml = YamlCheck.loadData(file, Logger.getLogger("VystormPortals"));
        var h = yaml.getConfigurationSection("homes");
        // An owner key that is not a UUID makes UUID.fromString throw, and that skips all of that
        // owner's homes. An owner only gets a map once one of its homes parses.
        if (h != null) for (String owner : h.getKeys(false)) try {
            UUID id = UUID.fromString(owner); var mine = h.getConfigurationSection(owner);
            if (mine != null) for (String name : mine.getKeys(false)) read(mine.getConfigurationSection(name))
                    .ifPresent(p -> homes.computeIfAbsent(id, k -> new TreeMap<>()).put(name, p));
        } catch (IllegalArgumentException ignored) {}
        var w = yaml.getConfigurationSection("warps");
        if (w != null) for (String name : w.getKeys(false))
            read(w.getConfigurationSection(name)).ifPresent(p -> warps.put(name, p));
    }
    /**
     * A missing or unparsable world makes UUID.fromString throw and returns empty. A missing
     * coordinate reads as 0.
     */
    static Optional<Point> read(ConfigurationSection s) { if (s == null) return Optional.empty(); try {
        return Optional.of(new Point(UUID.fromString(s.getString("world", "")),
                s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                s.isSet("yaw") ? (float) s.getDouble("yaw") : Float.NaN,
                s.isSet("pitch") ? (float) s.getDouble("pitch") : Float.NaN)); } catch (IllegalArgumentException broken) { return Optional.empty(); } }
    static void write(ConfigurationSection s, Point p) { s.set("world", p.world().toString()); s.set("x", p.x()); s.set("y", p.y());
        s.set("z", p.z()); if (!Float.isNaN(p.yaw())) s.set("yaw", (double) p.yaw()); if (!Float.isNaN(p.pitch())) s.set("pitch", (double) p.pitch()); }
    static boolean validName(String n) { return n != null && n.matches(NAME); }
    SortedMap<String, Point> homes(UUID owner) { return Collections.unmodifiableSortedMap(homes.getOrDefault(owner, new TreeMap<>())); }
    SortedMap<String, Point> warps() { return Collections.unmodifiableSortedMap(warps); }
    void setHome(UUID owner, String n, Point p) throws IOException { addAll(Map.of(owner, Map.of(n, p)), Map.of()); }
    /**
     * Deleting an owner's last home removes the owner's entry, so no empty section is saved. An
     * unknown name returns false and writes nothing.
     */
    boolean deleteHome(UUID owner, String n) throws IOException { var mine = new TreeMap<>(homes(owner));
        if (mine.remove(n) == null) return false; var next = new HashMap<>(homes); if (mine.isEmpty()) next.remove(owner); else next.put(owner, mine); save(next, warps); return true; }
    void setWarp(String n, Point p) throws IOException { addAll(Map.of(), Map.of(n, p)); }
    boolean deleteWarp(String n) throws IOException { var next = new TreeMap<>(warps); if (next.remove(n) == null) return false; save(homes, next); return true; }
    /** Adds several homes and warps with a single save. */
    void addAll(Map<UUID, Map<String, Point>> newHomes, Map<String, Point> newWarps) throws IOException {
        // Existing names are overwritten. For example, an owner with a and b who adds b and c ends
        // with a, the new b, and c. Other owners' maps are shared rather than copied, because they
        // are never changed.
        var next = new HashMap<UUID, TreeMap<String, Point>>(homes);
        newHomes.forEach((owner, additions) -> { var mine = new TreeMap<>(homes(owner)); mine.putAll(additions); next.put(owner, mine); });
        var destinations = new TreeMap<>(warps); destinations.putAll(newWarps); save(next, destinations);
    }
    /**
     * The parameters shadow the fields of the same names. The fields are assigned last, only after
     * files.write returns, so an IOException leaves the old state in place.
     */
    private void save(Map<UUID, TreeMap<String, Point>> homes, TreeMap<String, Point> warps) throws IOException {
        var yaml=new YamlConfiguration(); homes.forEach((o,m)->m.forEach((n,p)->write(yaml.createSection("homes."+o+"."+n),p)));
        warps.forEach((n,p)->write(yaml.createSection("warps."+n),p)); Files.createDirectories(file.getParent());
        files.write(file,yaml); this.homes=homes; this.warps=warps; }
}
