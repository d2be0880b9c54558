// Replacement of Vystorm Core for the console server: what the console asks of the core (all output via StandServer.print).
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;
import Vystorm.vystorm_core.region.AreaFlags;
import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.BlockView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import standin.server.StandServer;

public final class CoreConsole {
    /** Windows this small are listed block by block. */
    private static final int LIST_BLOCKS = 16;

    private CoreConsole() {}

    private static boolean with(Consumer<API> action) {
        API api = CoreApi.api().orElse(null);
        if (api == null) StandServer.print("[core] VystormCore is not running");
        else action.accept(api);
        return api != null;
    }

    /** Prints the open panel tree or dialog; false when none. */
    public static boolean gui(Player p) {
        return CoreApi.api().map(api -> api.dialogs().print(p)).orElse(false);
    }

    public static void press(Player p, String id, String value) { with(api -> api.dialogs().press(p, id, value)); }

    public static void answer(Player p, String answer) { with(api -> api.dialogs().answer(p, answer)); }

    /** Client-side blocks (per window) and projected biomes the player is shown. */
    public static void view(Player p) {
        with(api -> {
            String prefix = "[" + p.getName() + " view] ";
            List<BlockView> windows = api.particle().visuals().windows(p.getUniqueId());
            Map<String, Map<BlockPosition, NamespacedKey>> biomes = api.packages().clientBiomes().of(p.getUniqueId());
            if (windows.isEmpty() && biomes.isEmpty()) StandServer.print(prefix + "nothing");
            for (BlockView window : windows) {
                Map<BlockPosition, BlockData> blocks = window.blocks();
                Map<String, Integer> counts = new TreeMap<>();
                int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
                blocks.forEach((pos, data) -> {
                    counts.merge(data.getMaterial().name(), 1, Integer::sum);
                    int[] c = {pos.x(), pos.y(), pos.z()};
                    for (int i = 0; i < 3; i++) {
                        box[i] = Math.min(box[i], c[i]);
                        box[i + 3] = Math.max(box[i + 3], c[i]);
                    }
                });
                StandServer.print(prefix + "blocks (" + window.owner().getName() + "): " + blocks.size()
                        + (blocks.isEmpty() ? "" : " at x " + box[0] + ".." + box[3] + " y " + box[1] + ".." + box[4] + " z " + box[2] + ".." + box[5]
                        + ": " + join(counts)));
                if (blocks.size() <= LIST_BLOCKS)
                    blocks.forEach((pos, data) -> StandServer.print(prefix + "  " + pos.x() + " " + pos.y() + " " + pos.z() + " " + data.getAsString()));
            }
            biomes.forEach((owner, quarts) -> {
                Map<String, Integer> counts = new TreeMap<>();
                quarts.values().forEach(key -> counts.merge(key.toString(), 1, Integer::sum));
                StandServer.print(prefix + "biomes (" + owner + "): " + quarts.size() + " quarts" + (quarts.isEmpty() ? "" : ": " + join(counts)));
            });
        });
    }

    private static String join(Map<String, Integer> counts) {
        List<String> parts = new ArrayList<>();
        counts.forEach((name, n) -> parts.add(name + " " + n));
        return String.join(", ", parts);
    }

    /** key as namespace_key (or %namespace_key_argument%); args are the arguments after the key, space separated. */
    public static void placeholder(Player p, String key, String args) {
        with(api -> {
            String wanted = key.replace("%", "");
            for (PlaceholderNamespace ns : api.placeholders().namespaces().values()) {
                if (!ns.owner().isEnabled() || !wanted.startsWith(ns.name() + "_")) continue;
                String rest = wanted.substring(ns.name().length() + 1);
                PlaceholderValue value = ns.values().get(rest);
                String embedded = null;
                if (value == null) {
                    for (PlaceholderValue candidate : ns.values().values())
                        if (rest.startsWith(candidate.key() + "_") && (value == null || candidate.key().length() > value.key().length()))
                            value = candidate;
                    if (value != null) embedded = rest.substring(value.key().length() + 1);
                }
                if (value == null) continue;
                List<String> all = new ArrayList<>();
                if (embedded != null) all.add(embedded);
                if (args != null && !args.isBlank()) all.addAll(List.of(args.strip().split("\\s+")));
                try {
                    Object result = value.apply(p, all.toArray(String[]::new));
                    StandServer.print("[placeholder] " + wanted + (args == null || args.isBlank() ? "" : " " + args.strip()) + " = "
                            + (result == null ? "(no value)" : String.valueOf(result)));
                } catch (RuntimeException failure) {
                    StandServer.print("[placeholder] " + wanted + " failed: " + failure);
                }
                return;
            }
            StandServer.print("[placeholder] " + wanted + ": unknown");
        });
    }

    /** namespace:id, printed as its top 10 rows. */
    public static void ranking(String namespacedId) {
        with(api -> {
            String[] parts = namespacedId.split(":", 2);
            PlaceholderNamespace.Ranking ranking = parts.length < 2 ? null
                    : api.placeholders().namespace(parts[0]).filter(ns -> ns.owner().isEnabled()).map(ns -> ns.rankings().get(parts[1])).orElse(null);
            if (ranking == null) { StandServer.print("[ranking] " + namespacedId + ": unknown"); return; }
            StandServer.print("[ranking] " + namespacedId + " - " + api.text(null, ranking.info().label()));
            List<RankingSource.Row> rows;
            try {
                rows = ranking.source().top(10);
            } catch (RuntimeException failure) {
                StandServer.print("[ranking] failed: " + failure);
                return;
            }
            if (rows.isEmpty()) StandServer.print("[ranking] (empty)");
            for (int i = 0; i < rows.size(); i++) {
                double v = rows.get(i).value();
                StandServer.print("[ranking] " + (i + 1) + ". " + rows.get(i).name() + " "
                        + (v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v)));
            }
        });
    }

    /** An area (block columns x1..x2, z1..z2) where the flag is denied or allowed; later areas win. */
    public static void flag(String flagId, boolean deny, World world, int x1, int z1, int x2, int z2) {
        with(api -> {
            api.area().flags().area(new AreaFlags.Area(flagId, deny, world.getUID(), x1, z1, x2, z2));
            StandServer.print("[core] " + flagId + (deny ? " denied" : " allowed") + " in " + world.getName() + " x " + Math.min(x1, x2)
                    + ".." + Math.max(x1, x2) + " z " + Math.min(z1, z2) + ".." + Math.max(z1, z2)
                    + (api.area().flags().flags().containsKey(flagId) ? "" : " (no such flag registered yet)"));
        });
    }

    /** The config editor after config.yml changed: each registered plug-in's callback re-reads it. */
    public static void reload() {
        with(api -> {
            List<String> done = api.settings().config().reload();
            StandServer.print("[core] " + (done.isEmpty() ? "no config registered" : "config reloaded: " + String.join(", ", done)));
        });
    }

    /** Opens the core's player menu on the target. */
    public static void inspect(Player viewer, Player target) { with(api -> api.gui().playerMenu().open(viewer, target)); }

    /** Marks a client that shows chests but no panels or dialogs. */
    public static void chestClient(Player p, boolean chest) { with(api -> api.dialogs().chestClient(p, chest)); }

    /** Forgets all core state (a new server starts in the same JVM). */
    public static void reset() { CoreApi.install(null); }
}
