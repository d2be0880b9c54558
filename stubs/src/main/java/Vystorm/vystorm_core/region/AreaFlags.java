// Replacement of Vystorm Core for the console server: area flags and the areas that deny or allow them.
package Vystorm.vystorm_core.region;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class AreaFlags {
    /** A column of blocks x1..x2, z1..z2 (inclusive) in one world. */
    public record Area(String flag, boolean deny, UUID world, int x1, int z1, int x2, int z2) {
        boolean contains(Location at) {
            return at.getWorld() != null && at.getWorld().getUID().equals(world)
                    && at.getBlockX() >= Math.min(x1, x2) && at.getBlockX() <= Math.max(x1, x2)
                    && at.getBlockZ() >= Math.min(z1, z2) && at.getBlockZ() <= Math.max(z1, z2);
        }
    }

    private final Map<String, AreaFlag> flags = new ConcurrentHashMap<>();
    private final List<Area> areas = new CopyOnWriteArrayList<>();
    private final BiFunction<CommandSender, String, String> texts;

    /** texts resolves labels (plain text or lang refs) for a viewer. */
    public AreaFlags(BiFunction<CommandSender, String, String> texts) { this.texts = texts; }

    /** Registers the flag, or updates the labels of the one with this id. */
    public AreaFlag register(Plugin owner, String id, AreaFlag.Kind kind, String label, String description) {
        AreaFlag flag = flags.computeIfAbsent(id, i -> new AreaFlag(this, owner, i, kind));
        flag.label = label;
        flag.description = description;
        return flag;
    }

    /** Adds an area; a later area overrides earlier ones where they overlap. */
    public void area(Area area) { areas.add(area); }

    public Map<String, AreaFlag> flags() { return flags; }

    /** The last area with this flag containing the place decides; none means allowed. */
    boolean allowed(String flag, Location at) {
        if (at == null) return true;
        boolean allowed = true;
        for (Area area : areas) if (area.flag.equals(flag) && area.contains(at)) allowed = !area.deny;
        return allowed;
    }

    String text(CommandSender viewer, String text) { return texts.apply(viewer, text); }
}
