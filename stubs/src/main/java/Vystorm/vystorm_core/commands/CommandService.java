// Replacement of Vystorm Core for the console server: turns CommandSpec trees into server commands.
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.lang.Lang;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.server.ServerCommand;
import standin.server.StandServer;

public class CommandService {
    private final List<CommandSpec> registered = new CopyOnWriteArrayList<>();

    /** Registers /label, /owner:label and the aliases; the plain label may be held by another plug-in. */
    public CommandRegistration register(Plugin owner, Lang lang, CommandSpec spec) {
        spec.refresh();
        String conflict = StandServer.get().registerCommand(owner, spec.name, spec.aliases, new ServerCommand() {
            @Override public void execute(CommandSender sender, String label, String[] args) {
                run(owner, lang, spec, sender, label, args);
            }

            @Override public List<String> complete(CommandSender sender, String label, String[] args) {
                return CommandService.this.complete(lang, spec, sender, args);
            }
        });
        registered.add(spec);
        return new CommandRegistration(conflict);
    }

    /** Re-sends the command trees: visibleWhen is read again for tab completion. */
    public void refresh() { registered.forEach(CommandSpec::refresh); }

    private static boolean allowed(CommandSpec node, CommandSender sender) {
        return node.permission == null || sender.hasPermission(node.permission);
    }

    private void run(Plugin owner, Lang lang, CommandSpec root, CommandSender sender, String label, String[] args) {
        String path = "/" + label;
        if (!owner.isEnabled() || !root.visibleNow()) { sender.sendMessage("Unknown command: " + path); return; }
        CommandSpec node = root;
        boolean permitted = allowed(root, sender);
        int i = 0;
        for (; i < args.length; i++) {
            // A hidden subcommand is left out of tab and usage only; typed in full it still runs.
            CommandSpec sub = node.subs.get(args[i].toLowerCase(Locale.ROOT));
            if (sub == null) break;
            node = sub;
            permitted &= allowed(sub, sender);
            path += " " + sub.name;
        }
        if (node.playerOnly && !(sender instanceof Player)) { sender.sendMessage("Only players can use " + path); return; }
        if (!permitted) { sender.sendMessage("You don't have permission to use " + path); return; }
        if (node.handler == null) { sender.sendMessage(usage(node, path, sender, true)); return; }
        Map<String, String> inputs = new HashMap<>(), values = new HashMap<>();
        int at = i;
        for (Arg<?> arg : node.args) {
            if (at >= args.length) {
                if (arg.optional) continue;
                sender.sendMessage("Missing " + arg.name + ". " + usage(node, path, sender, false));
                return;
            }
            String token = arg.kind == Arg.Kind.GREEDY ? String.join(" ", Arrays.copyOfRange(args, at, args.length)) : args[at];
            at = arg.kind == Arg.Kind.GREEDY ? args.length : at + 1;
            String value = arg.parse(token);
            if (value.startsWith("!")) { sender.sendMessage("Invalid argument: " + value.substring(1) + ". " + usage(node, path, sender, false)); return; }
            inputs.put(arg.name, token);
            values.put(arg.name, value);
        }
        if (at < args.length) { sender.sendMessage(usage(node, path, sender, at == i)); return; }
        try {
            node.handler.accept(new Ctx(sender, lang, args, inputs, values));
        } catch (RuntimeException failure) {
            owner.getLogger().log(Level.SEVERE, "Error running " + path, failure);
            sender.sendMessage("An internal error occurred while running " + path);
        }
    }

    private static String usage(CommandSpec node, String path, CommandSender sender, boolean withSubs) {
        List<String> subs = node.subs.values().stream().filter(s -> s.visibleNow() && allowed(s, sender)).map(CommandSpec::name).toList();
        if (withSubs && !subs.isEmpty()) return "Usage: " + path + " <" + String.join("|", subs) + ">";
        StringBuilder out = new StringBuilder("Usage: ").append(path);
        for (Arg<?> arg : node.args) out.append(' ').append(arg.usage());
        return out.toString();
    }

    private List<String> complete(Lang lang, CommandSpec root, CommandSender sender, String[] args) {
        // A player-only command is not offered to other senders.
        if (!root.shown || root.playerOnly && !(sender instanceof Player) || !allowed(root, sender) || args.length == 0) return List.of();
        CommandSpec node = root;
        int i = 0;
        for (; i < args.length - 1; i++) {
            CommandSpec sub = node.subs.get(args[i].toLowerCase(Locale.ROOT));
            if (sub == null || !sub.shown || !allowed(sub, sender)) break;
            node = sub;
        }
        String prefix = args[args.length - 1];
        Set<String> out = new LinkedHashSet<>();
        if (i == args.length - 1) {
            for (CommandSpec sub : node.subs.values())
                if (sub.shown && allowed(sub, sender) && sub.name.startsWith(prefix.toLowerCase(Locale.ROOT))) out.add(sub.name);
        }
        Map<String, String> inputs = new HashMap<>();
        Ctx ctx = new Ctx(sender, lang, args, inputs, inputs);
        int at = i;
        for (Arg<?> arg : node.args) {
            if (arg.kind == Arg.Kind.GREEDY) {
                out.addAll(arg.suggest(ctx, String.join(" ", Arrays.copyOfRange(args, at, args.length))));
                break;
            }
            if (at == args.length - 1) { out.addAll(arg.suggest(ctx, prefix)); break; }
            inputs.put(arg.name, args[at++]);
        }
        return new ArrayList<>(out);
    }

    /** What a handler or suggestion sees: the sender, arguments by name and the raw tokens after the label. */
    public static final class Ctx {
        private final CommandSender sender;
        private final Lang lang;
        private final String[] raw;
        private final Map<String, String> inputs, values;

        Ctx(CommandSender sender, Lang lang, String[] raw, Map<String, String> inputs, Map<String, String> values) {
            this.sender = sender;
            this.lang = lang;
            this.raw = raw;
            this.inputs = inputs;
            this.values = values;
        }

        public Player player() { return sender instanceof Player p ? p : null; }

        public CommandSender sender() { return sender; }

        /** The checked value (a choice in its declared spelling); null when an optional argument is absent. */
        public String get(String name) { return values.get(name); }

        /** The text as typed; null when absent. */
        public String input(String name) { return inputs.get(name); }

        public String[] rawArgs() { return raw.clone(); }

        /** Sends the translated message (the bare key without translations). */
        public void reply(String key) {
            for (String line : (lang == null ? key : lang.plain(sender, key)).split("\n", -1)) sender.sendMessage(line);
        }
    }
}
