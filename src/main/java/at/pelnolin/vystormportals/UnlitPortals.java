/*
 * Tracks the ids of unlit portals in a sorted set and copies every change to a YAML list under
 * unlit. Loading keeps only ids that match the id pattern. put and retain write only when the set
 * actually changed. A failed write is logged rather than thrown, so memory can hold changes the
 * file lacks.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

final class UnlitPortals {
    private final Path file;
    private final AtomicFilesInterface files;
    private final Set<String> out = new TreeSet<>();
    UnlitPortals(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        if (!Files.exists(file)) return;
        var yaml = YamlCheck.loadData(file, Logger.getLogger("VystormPortals"));
        for (String value : yaml.getStringList("unlit"))
            if (value.matches("[a-z0-9_-]{1,40}")) out.add(value);
    }
    boolean out(String id) { return out.contains(id); }
    /**
     * Returns whether the set changed. For example, marking an id that is already unlit returns
     * false and writes nothing.
     */
    boolean put(String id, boolean unlit) { boolean changed = unlit ? out.add(id) : out.remove(id);
        if (changed) write(); return changed; }
    /**
     * Drops every id that is not in live, and writes nothing when all ids are kept.
     */
    void retain(Set<String> live) { if (out.retainAll(live)) write(); }
    private void write() { var yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Flat and door portals whose frame broke. "
                + "Light them again to use them."));
        yaml.set("unlit", List.copyOf(out));
        try { Files.createDirectories(file.toAbsolutePath().getParent());
            files.write(file, yaml); } catch (IOException failure) {
            Logger.getLogger("VystormPortals")
                    .warning("Could not save unlit.yml: " + failure); } }
}
