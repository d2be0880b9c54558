// Replacement of Vystorm Core for the console server: a command tree (label, arguments, subcommands, rules).
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public final class CommandSpec {
    final String name;
    final List<String> aliases;
    final boolean playerOnly;
    final String permission;
    final Consumer<CommandService.Ctx> handler;
    final List<Arg<?>> args;
    final Map<String, CommandSpec> subs;
    final BooleanSupplier visible;
    /** Visibility as last sent to clients (set on register and refresh); used for tab completion. */
    volatile boolean shown = true;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = List.copyOf(b.aliases);
        playerOnly = b.playerOnly;
        permission = b.permission;
        handler = b.handler;
        args = List.copyOf(b.args);
        subs = new LinkedHashMap<>(b.subs);
        visible = b.visible;
    }

    public static Builder command(String label) { return new Builder(label); }

    public String name() { return name; }

    boolean visibleNow() { return visible == null || visible.getAsBoolean(); }

    /** Re-reads visibleWhen here and below. */
    void refresh() {
        shown = visibleNow();
        subs.values().forEach(CommandSpec::refresh);
    }

    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private boolean playerOnly;
        private String permission;
        private Consumer<CommandService.Ctx> handler;
        private final List<Arg<?>> args = new ArrayList<>();
        private final Map<String, CommandSpec> subs = new LinkedHashMap<>();
        private BooleanSupplier visible;

        Builder(String name) { this.name = name.toLowerCase(Locale.ROOT); }

        public Builder aliases(String... aliases) {
            for (String alias : aliases) this.aliases.add(alias.toLowerCase(Locale.ROOT));
            return this;
        }

        public Builder playerOnly() {
            playerOnly = true;
            return this;
        }

        public Builder permission(String node) {
            permission = node;
            return this;
        }

        public Builder executes(Consumer<CommandService.Ctx> handler) {
            this.handler = handler;
            return this;
        }

        public Builder arg(Arg<?> argument) {
            args.add(argument);
            return this;
        }

        public Builder sub(String name, UnaryOperator<Builder> configure) {
            CommandSpec sub = configure.apply(new Builder(name)).build();
            subs.put(sub.name, sub);
            return this;
        }

        public Builder visibleWhen(BooleanSupplier visible) {
            this.visible = visible;
            return this;
        }

        public CommandSpec build() { return new CommandSpec(this); }
    }
}
