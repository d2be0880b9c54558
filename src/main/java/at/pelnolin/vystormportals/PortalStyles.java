package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core.visual.ParticlePathsInterface;
import Vystorm.vystorm_core.visual.Point3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The look of each portal: an ambient particle, an ambient sound and an arrival effect, stored in
 * a YAML file. Portals without an entry have the plain style, which shows nothing.
 */
final class PortalStyles {
    /** The "no effect" option, first in every option list. */
    static final String NONE = "none";

    /** Every value is an option id; a null one becomes {@link #NONE}. */
    record Style(String particle, String sound, String arrival) {
        static final Style DEFAULT = new Style(NONE, NONE, NONE);

        Style {
            particle = particle == null ? NONE : particle;
            sound = sound == null ? NONE : sound;
            arrival = arrival == null ? NONE : arrival;
        }

        /** Plain only when all three show nothing; an arrival effect alone is already a style. */
        boolean plain() {
            return NONE.equals(particle) && NONE.equals(sound) && NONE.equals(arrival);
        }
    }

    /**
     * Option ids double as language keys ("style.choice.<option>"), so they are lower case and
     * contain no dots. Particle options are Bukkit particle names in lower case.
     */
    static final List<String> PARTICLES = List.of(NONE, "portal", "reverse_portal", "end_rod", "flame",
            "soul_fire_flame", "enchant", "witch");

    private static final Map<String, String> SOUND_KEYS = Map.of(
            "hum", "minecraft:block.portal.ambient",
            "beacon", "minecraft:block.beacon.ambient",
            "conduit", "minecraft:block.conduit.ambient",
            "chime", "minecraft:block.amethyst_block.chime",
            "anchor", "minecraft:block.respawn_anchor.ambient");

    static final List<String> SOUNDS = List.of(NONE, "hum", "beacon", "conduit", "chime", "anchor");

    /** A burst of particles around the arriving body, with a sound. */
    private record Arrival(String particle, int count, double spread, double speed, String sound) {}

    private static final Map<String, Arrival> ARRIVAL_EFFECTS = Map.of(
            "burst", new Arrival("portal", 80, 0.4, 0.6, "minecraft:entity.enderman.teleport"),
            "sparkle", new Arrival("end_rod", 30, 0.4, 0.05, "minecraft:block.amethyst_block.chime"),
            "smoke", new Arrival("smoke", 40, 0.3, 0.02, "minecraft:block.fire.extinguish"),
            "ember", new Arrival("flame", 30, 0.3, 0.03, "minecraft:item.firecharge.use"));

    static final List<String> ARRIVALS = List.of(NONE, "burst", "sparkle", "smoke", "ember");

    /**
     * The next option, or the previous one when {@code back}, wrapping at both ends. An unknown
     * current value counts as the first option.
     */
    static String cycle(List<String> options, String current, boolean back) {
        int index = Math.max(0, options.indexOf(current));
        return options.get(Math.floorMod(index + (back ? -1 : 1), options.size()));
    }

    /**
     * The Bukkit particle of an option, or null for none or a name this server does not know.
     * Looked up by name, since particle names differ between server versions.
     */
    static Particle particle(String option) {
        if (option == null || option.equals(NONE)) return null;
        try {
            return Particle.valueOf(option.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** The sound key of an option, or null for none or an unknown option. */
    static String sound(String option) {
        return option == null ? null : SOUND_KEYS.get(option);
    }

    /**
     * Plays the arrival effect at a body's feet: only for {@code viewer} when given (a preview),
     * otherwise for everyone near. The plain arrival does nothing.
     */
    static void arrival(Location at, Style style, Player viewer) {
        Arrival effect = ARRIVAL_EFFECTS.get(style.arrival());
        if (effect == null || at == null) return;
        Particle particle = particle(effect.particle());
        // Particles that would need extra data are skipped; the sound still plays.
        if (particle != null && particle.getDataType() != Void.class) particle = null;
        // Centred on the body rather than its feet.
        Location centre = at.clone().add(0, 1, 0);
        double s = effect.spread();
        if (viewer != null) {
            if (particle != null) viewer.spawnParticle(particle, centre, effect.count(), s, s * 2, s, effect.speed());
            viewer.playSound(at, effect.sound(), 0.8f, 1f);
            return;
        }
        World world = at.getWorld();
        if (world == null) return;
        if (particle != null) world.spawnParticle(particle, centre, effect.count(), s, s * 2, s, effect.speed());
        world.playSound(at, effect.sound(), 1f, 1f);
    }

    /** Draws the style's particle once along the portal's outline, for this viewer only. */
    static void ambient(ParticlePathsInterface paths, Player viewer, Portal portal, Style style) {
        Particle particle = particle(style.particle());
        if (particle == null || particle.getDataType() != Void.class) return;
        World world = viewer.getWorld();
        for (Point3 point : PortalShapes.outline(paths, portal, 8))
            viewer.spawnParticle(particle, new Location(world, point.x(), point.y(), point.z()), 1, 0, 0, 0, 0);
    }

    /** Plays the style's sound once at the portal's origin, for this viewer only. */
    static void ambientSound(Player viewer, Portal portal, Style style) {
        String sound = sound(style.sound());
        if (sound == null) return;
        Point3 o = portal.frame().origin();
        viewer.playSound(new Location(viewer.getWorld(), o.x(), o.y(), o.z()), sound, 0.5f, 1f);
    }

    private final Path file;
    private final AtomicFilesInterface files;
    private Map<String, Style> styles = new TreeMap<>();

    /** A broken file is copied aside by YamlCheck and the plugin starts with plain styles. */
    PortalStyles(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        if (!Files.exists(file)) return;
        var all = YamlCheck.loadData(file, Logger.getLogger("VystormPortals")).getConfigurationSection("styles");
        if (all != null) for (String id : all.getKeys(false)) {
            var s = all.getConfigurationSection(id);
            // Ids outside this pattern are dropped on load.
            if (s == null || !id.matches("[a-z0-9_-]{1,40}")) continue;
            // A value that is not an option of its list reads as none, so the menus can show it.
            Style style = new Style(option(PARTICLES, s.getString("particle")),
                    option(SOUNDS, s.getString("sound")), option(ARRIVALS, s.getString("arrival")));
            if (!style.plain()) styles.put(id, style);
        }
    }

    private static String option(List<String> options, String value) {
        return value != null && options.contains(value) ? value : NONE;
    }

    /** Never null: a portal without a saved style has the plain one. */
    Style of(String portal) {
        return styles.getOrDefault(portal, Style.DEFAULT);
    }

    /**
     * A plain style removes the entry. Memory changes only after the file is written, so a failed
     * save leaves the old style in place.
     */
    void set(String portal, Style style) throws IOException {
        Map<String, Style> next = new TreeMap<>(styles);
        if (style == null || style.plain()) next.remove(portal);
        else next.put(portal, style);
        write(next);
        styles = next;
    }

    /**
     * Drops the styles of portals that no longer exist. Writes only when something was dropped; a
     * failed write is logged and memory stays trimmed.
     */
    void retain(Set<String> portals) {
        if (!styles.keySet().retainAll(portals)) return;
        try {
            write(styles);
        } catch (IOException failure) {
            Logger.getLogger("VystormPortals").warning("Could not save styles.yml: " + failure);
        }
    }

    private void write(Map<String, Style> entries) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Portal styles (portal menu -> Style): particle, sound and "
                + "arrival effect per portal. Portals not listed show no effects."));
        yaml.createSection("styles");
        entries.forEach((id, s) -> {
            yaml.set("styles." + id + ".particle", s.particle());
            yaml.set("styles." + id + ".sound", s.sound());
            yaml.set("styles." + id + ".arrival", s.arrival());
        });
        // Made absolute so a bare file name still has a parent directory.
        Files.createDirectories(file.toAbsolutePath().getParent());
        files.write(file, yaml);
    }
}
