// Replacement of Vystorm Core for the console server: one placeholder of a namespace and how its value is made.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderValue {
    private final String key;
    private final Function<Ctx, Object> value;
    private String usage, description;
    private boolean asyncSafe;

    private PlaceholderValue(String key, Function<Ctx, Object> value) {
        this.key = key;
        this.value = value;
    }

    /** Needs a viewer, online or not. */
    public static PlaceholderValue viewer(String key, Function<OfflinePlayer, Object> value) {
        return new PlaceholderValue(key, c -> c.viewer == null ? "" : value.apply(c.viewer));
    }

    /** Needs an online player. */
    public static PlaceholderValue player(String key, Function<Player, Object> value) {
        return new PlaceholderValue(key, c -> c.viewer instanceof Player p && p.isOnline() ? value.apply(p) : "");
    }

    public static PlaceholderValue global(String key, Supplier<Object> value) {
        return new PlaceholderValue(key, c -> value.get());
    }

    public static PlaceholderValue of(String key, Function<Ctx, Object> value) { return new PlaceholderValue(key, value); }

    public PlaceholderValue asyncSafe() {
        asyncSafe = true;
        return this;
    }

    public PlaceholderValue arguments(String usage) {
        this.usage = usage;
        return this;
    }

    public PlaceholderValue description(String text) {
        description = text;
        return this;
    }

    public String key() { return key; }

    /** The value for a viewer and the arguments after the key; null means no value. */
    public Object apply(OfflinePlayer viewer, String... args) { return value.apply(new Ctx(viewer, args)); }

    /** A placeholder request: the viewer and the arguments after the key. */
    public static final class Ctx {
        private final OfflinePlayer viewer;
        private final String[] args;

        Ctx(OfflinePlayer viewer, String[] args) {
            this.viewer = viewer;
            this.args = args;
        }

        /** The arguments from index on, joined with "_"; null when there are none. */
        public String rest(int index) {
            return index < 0 || index >= args.length ? null : String.join("_", Arrays.copyOfRange(args, index, args.length));
        }
    }
}
