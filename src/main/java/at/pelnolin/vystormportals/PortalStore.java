package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The manual portals in portals.yml, one section per portal id. Unlike the side files, a file
 * that cannot be read completely fails loading, so the plugin keeps portals read-only instead of
 * overwriting what it could not read.
 */
final class PortalStore {
    private final Path file;

    PortalStore(Path file) {
        this.file = file;
    }

    /**
     * A missing file is an empty map. A YAML error, a missing section or any invalid portal
     * throws, naming the portal where there is one.
     */
    Map<String, Portal> load() throws IOException {
        Map<String, Portal> out = new TreeMap<>();
        if (!Files.exists(file)) return Collections.unmodifiableMap(out);
        var yaml = new YamlConfiguration();
        try {
            yaml.load(file.toFile());
        } catch (InvalidConfigurationException invalid) {
            throw new IOException(file.getFileName() + " has a YAML error at "
                    + YamlCheck.describe(invalid), invalid);
        }
        ConfigurationSection all = yaml.getConfigurationSection("portals");
        if (all == null) throw new IOException("Missing portals section in " + file.getFileName());
        for (String id : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(id);
            if (s == null) throw new IOException("Portal " + id + " is not a section");
            try {
                out.put(id, read(id, s));
            } catch (RuntimeException invalid) {
                // Portal's own checks (name, warmup, trust list, shape) end up here too.
                throw new IOException("Portal " + id + ": " + invalid.getMessage(), invalid);
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Rewrites the whole file. The text goes to a temporary file beside it first and is then
     * moved over it, so a failed save throws and leaves the old file as it was.
     */
    void save(Map<String, Portal> portals) throws IOException {
        var yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Manual portals. Edit only while the server is stopped: "
                + "a portal that cannot be read keeps all portals read-only until it is repaired."));
        // The section is written even when empty, because loading fails without it.
        yaml.createSection("portals");
        for (Portal portal : portals.values()) write(yaml.createSection("portals." + portal.id()), portal);
        // Made absolute so a bare file name still has a parent directory.
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temp = Files.createTempFile(parent, "portals-", ".tmp");
        try {
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move there is nothing left to delete.
            Files.deleteIfExists(temp);
        }
    }

    private static void write(ConfigurationSection s, Portal p) {
        ViewFrame f = p.frame();
        s.set("owner", p.owner().toString());
        s.set("world", f.world().toString());
        s.set("x", f.origin().x());
        s.set("y", f.origin().y());
        s.set("z", f.origin().z());
        s.set("turns", f.quarterTurns());
        s.set("half-width", f.halfWidth());
        s.set("height", f.height());
        // An unlinked portal has no target key.
        if (p.target() != null) s.set("target", p.target());
        s.set("public", p.publicAccess());
        s.set("warmup", p.warmupTicks());
        if (!p.trusted().isEmpty()) s.set("trusted", p.trusted().stream().map(UUID::toString).toList());
        s.set("paused", p.paused());
        s.set("shape", p.shape().name());
    }

    /**
     * Owner, world, coordinates, turns, half-width and height are required. A missing target
     * means unlinked, missing public means public, and missing warmup, trust list, pause and shape
     * read as a new portal has them: 0, nobody, not paused and upright.
     */
    private static Portal read(String id, ConfigurationSection s) {
        UUID owner = UUID.fromString(text(s, "owner"));
        UUID world = UUID.fromString(text(s, "world"));
        if (!s.isInt("turns")) throw new IllegalArgumentException("turns is missing or not a whole number");
        ViewFrame frame = new ViewFrame(world, new Point3(number(s, "x"), number(s, "y"), number(s, "z")),
                s.getInt("turns"), number(s, "half-width"), number(s, "height"));
        String target = s.isSet("target") ? text(s, "target") : null;
        boolean open = flag(s, "public", true);
        if (s.isSet("warmup") && !s.isInt("warmup"))
            throw new IllegalArgumentException("warmup is not a whole number");
        int warmup = s.getInt("warmup", 0);
        Set<UUID> trusted = new TreeSet<>();
        if (s.isSet("trusted")) {
            if (!s.isList("trusted")) throw new IllegalArgumentException("trusted is not a list");
            for (Object player : s.getList("trusted")) {
                if (!(player instanceof String uuid)) throw new IllegalArgumentException("trusted holds a non-text entry");
                trusted.add(UUID.fromString(uuid));
            }
        }
        return new Portal(id, owner, frame, target, open, warmup, trusted, flag(s, "paused", false),
                Portal.Shape.parse(s.isSet("shape") ? text(s, "shape") : null));
    }

    private static String text(ConfigurationSection s, String key) {
        if (!s.isString(key)) throw new IllegalArgumentException(key + " is missing or not text");
        return s.getString(key);
    }

    private static double number(ConfigurationSection s, String key) {
        // getDouble would read a missing or non-numeric value as 0 and move the portal.
        if (!(s.get(key) instanceof Number n) || !Double.isFinite(n.doubleValue()))
            throw new IllegalArgumentException(key + " is missing or not a number");
        return n.doubleValue();
    }

    private static boolean flag(ConfigurationSection s, String key, boolean missing) {
        if (!s.isSet(key)) return missing;
        if (!(s.get(key) instanceof Boolean b)) throw new IllegalArgumentException(key + " is not true or false");
        return b;
    }
}
