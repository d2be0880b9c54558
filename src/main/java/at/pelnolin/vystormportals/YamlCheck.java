package at.pelnolin.vystormportals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Checked reading of YAML configuration and data files. */
final class YamlCheck {
    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {
    }

    /** The place and the reason a YAML file fails, one plain line, or {@code null} if it is fine. */
    static String problem(File file) {
        if (file == null || !file.isFile()) {
            return null; // no file, no problem, there is nothing to break
        }
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException invalid) {
            return describe(invalid);
        } catch (IOException | RuntimeException unreadable) {
            // String.valueOf turns a missing message into the text "null", because a null return
            // would mean the file is fine.
            return String.valueOf(unreadable.getMessage());
        }
    }

    /**
     * Condenses a YAML parse failure message to "line N, column M: problem", using the last
     * position mark and the last plain text line before it.
     */
    static String describe(Throwable failure) {
        String message = String.valueOf(failure.getMessage());
        String place = null;
        String reason = null;
        String previous = null;
        for (String line : message.split("\\R")) {
            Matcher mark = MARK.matcher(line);
            if (mark.find()) {
                place = "line " + mark.group(1) + ", column " + mark.group(2);
                // Each later mark replaces the place, so the result uses the last mark and the
                // text line just before it.
                reason = previous; // the description comes before the mark
                continue;
            }
            String text = line.strip();
            if (text.isEmpty() || text.equals("^") || line.startsWith("    ")) {
                continue; // the echoed file line and its pointer
            }
            // This drops a leading exception class name: "a.b.ScannerException: mapping values"
            // becomes "mapping values".
            previous = text.replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        }
        if (place == null) {
            return message.strip().replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        }
        return reason != null && !reason.isBlank() ? place + ": " + reason : place;
    }

    /**
     * Reads {@code config.yml} without giving up the last configuration that was good. A parse
     * that fails on a reload is reported and ignored.
     *
     * @param running whether there is a previous good configuration to keep
     * @return the problem, or {@code null}
     */
    static String readConfig(JavaPlugin plugin, boolean running) {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // The file is checked before reloadConfig, so a broken file never replaces the settings
        // already in memory.
        String broken = problem(configFile);
        Path good = configFile.toPath().resolveSibling(GOOD_CONFIG);
        if (broken == null) {
            plugin.reloadConfig();
            if (configFile.isFile()) {
                try {
                    // The temporary file is in the same directory, so the atomic move is a rename
                    // within one file system. The copy is parsed again because config.yml may
                    // change after the first check; only a copy that parses becomes the last good
                    // file.
                    Path temp = Files.createTempFile(
                            good.getParent(), "config-backup-", ".tmp");
                    try {
                        Files.copy(configFile.toPath(), temp,
                                StandardCopyOption.REPLACE_EXISTING);
                        if (problem(temp.toFile()) == null) {
                            // Readers of the last good file never see it half written. A file
                            // system without atomic moves throws an IOException, which is only
                            // logged.
                            Files.move(temp, good, StandardCopyOption.REPLACE_EXISTING,
                                    StandardCopyOption.ATOMIC_MOVE);
                        }
                    } finally {
                        // After a successful move there is nothing left to delete; otherwise this
                        // removes the leftover copy.
                        Files.deleteIfExists(temp);
                    }
                } catch (IOException failure) {
                    plugin.getLogger().warning("Cannot update " + GOOD_CONFIG + ": " + failure.getMessage());
                }
            }
            return null;
        }
        // During startup, fall back to the last configuration that has parsed, kept beside the live file.
        if (!running && Files.isRegularFile(good)) {
            try {
                plugin.getConfig().load(good.toFile());
                plugin.getLogger().severe("config.yml has a YAML error at " + broken
                        + ". Using " + GOOD_CONFIG + ". Repair config.yml and reload.");
                return null;
            } catch (IOException | InvalidConfigurationException failure) {
                plugin.getLogger().severe("Cannot restore " + GOOD_CONFIG + ": "
                        + failure.getMessage());
            }
        }
        plugin.getLogger().severe("config.yml has a YAML error at " + broken + ". "
                + "The file was not changed; "
                + (running ? "the last good settings stay active." : "startup requires a valid configuration.")
                + " Fix the file and reload.");
        return broken;
    }

    private static final String GOOD_CONFIG = "config.last-good.yml";

    /**
     * Reads one data file. A broken file is copied aside first and an empty configuration is
     * returned in its place.
     */
    static YamlConfiguration loadData(Path file, Logger log) {
        YamlConfiguration yaml = new YamlConfiguration();
        if (file == null || !Files.isRegularFile(file)) {
            return yaml; // Missing means empty, not broken.
        }
        // backup returns a copy only for a broken file it has copied. If the copy failed, the load
        // below fails as well and is logged, so the caller still gets a configuration and no
        // exception.
        if (backup(file, log) != null) {
            return yaml; // broken and copied aside: start empty
        }
        try {
            yaml.load(file.toFile());
        } catch (IOException | InvalidConfigurationException | RuntimeException
                unreadable) {
            log.severe(file.getFileName() + " could not be read (" + unreadable.getMessage() + ").");
        }
        return yaml;
    }

    /**
     * Copies a broken data file to a timestamped sibling. Returns the copy, or {@code null} if the
     * file parses or could not be copied.
     */
    static Path backup(Path file, Logger log) {
        String broken = problem(file.toFile());
        if (broken == null) {
            return null;
        }
        // The stamp has second resolution. Two backups of one file within the same second share a
        // name, and the later one replaces the earlier.
        Path copy = file.resolveSibling(file.getFileName() + ".broken-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        try {
            // COPY_ATTRIBUTES keeps the broken file's timestamps on the copy.
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            log.severe(file.getFileName() + " has a YAML error at " + broken + "; it was copied to "
                    + copy.getFileName() + " before it is written again.");
            return copy;
        } catch (IOException failure) {
            log.severe(file.getFileName() + " has a YAML error at " + broken
                    + " and could not be copied (" + failure.getMessage() + ").");
            return null;
        }
    }

}
