// Replacement of Vystorm Core for the console server: what each player has open (a panel or a dialog) and dialogs.
package Vystorm.vystorm_core.panel;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.server.StandPlayer;
import standin.server.StandServer;

/** Panels are kept as the node tree the plug-in built; dialogs (confirm, prompt) wait for an answer. */
public final class Screens {
    private final Map<UUID, Object> open = new ConcurrentHashMap<>();
    private final Set<UUID> chestClients = ConcurrentHashMap.newKeySet();
    private final BiFunction<CommandSender, String, String> texts;
    private final Logger log;

    /** An open panel: where it came from and its last render. */
    private static final class Shown {
        final Player player;
        final Panels panels;
        final String id;
        final PanelSpec spec;
        Panel panel;

        Shown(Player player, Panels panels, String id, PanelSpec spec, Panel panel) {
            this.player = player;
            this.panels = panels;
            this.id = id;
            this.spec = spec;
            this.panel = panel;
        }
    }

    /** A confirm (yes/cancel) or a prompt (submit/cancel); back is the panel a button's confirm returns to. */
    private record Dialog(Plugin owner, boolean confirm, String title, String text, String initial, Runnable yes,
            Consumer<String> submit, Runnable cancel, Predicate<Player> valid, Shown back, boolean chat) {}

    /** texts turns plain text or a lang ref into text for a viewer. */
    public Screens(BiFunction<CommandSender, String, String> texts, Logger log) {
        this.texts = texts;
        this.log = log;
    }

    public boolean chestClient(Player player) { return chestClients.contains(player.getUniqueId()); }

    /** A client without panels and dialogs: panels open their fallback, confirms and prompts go to chat. */
    public void chestClient(Player player, boolean chest) {
        if (chest) chestClients.add(player.getUniqueId());
        else chestClients.remove(player.getUniqueId());
    }

    private static void print(Player player, String kind, String line) {
        StandServer.print("[" + player.getName() + " " + kind + "] " + line);
    }

    void show(Player player, Panels panels, String id, PanelSpec spec) {
        Panel panel = spec.render.apply(new PanelSpec.RenderCtx(player));
        player.closeInventory();
        open.put(player.getUniqueId(), new Shown(player, panels, id, spec, panel));
        print(player, "panel", "open: " + panel.title);
    }

    void closeAll(Panels panels) {
        open.values().removeIf(s -> s instanceof Shown shown && shown.panels == panels);
    }

    /** Forgets the player's screens (quit). */
    public void forget(UUID player) {
        open.remove(player);
        chestClients.remove(player);
    }

    /** The panel or dialog the player has open; a chest opened since replaced it (a chat question stays). */
    private Object current(Player player) {
        Object screen = open.get(player.getUniqueId());
        if (screen instanceof Dialog d && d.chat || !(player instanceof StandPlayer p) || p.getOpenChest() == null) return screen;
        if (screen != null) open.remove(player.getUniqueId(), screen);
        return null;
    }

    /** Prints the open panel tree or dialog; false when nothing is open. */
    public boolean print(Player player) {
        Object screen = current(player);
        if (screen instanceof Shown shown) {
            for (String line : shown.panel.lines()) print(player, "panel", line);
            return true;
        }
        if (screen instanceof Dialog dialog && !dialog.chat) {
            printDialog(player, dialog);
            return true;
        }
        return false;
    }

    private void printDialog(Player player, Dialog d) {
        print(player, "dialog", (d.confirm ? "confirm: " : "prompt: ") + texts.apply(player, d.title));
        for (String line : texts.apply(player, d.text).split("\n", -1)) print(player, "dialog", line);
        print(player, "dialog", d.confirm ? "(answer yes or no)" : "text: \"" + d.initial + "\" (answer with text; empty cancels)");
    }

    /** Uses the control with this id on the open panel; value as typed (null when none). */
    public void press(Player player, String id, String value) {
        if (!(current(player) instanceof Shown shown)) { print(player, "panel", "no panel open"); return; }
        Ui.Node<?> node = shown.panel.find(id);
        switch (node) {
            case null -> print(player, "panel", "no control " + id);
            case Ui.Button b when b.navigate != null -> {
                if (shown.panels.open(player, b.navigate) == PanelOpenResult.NONE) print(player, "panel", "cannot open " + b.navigate);
            }
            case Ui.Button b when b.onClick != null && b.confirmTitle != null ->
                    ask(shown, b.confirmTitle, b.confirmText, () -> run(shown, b.onClick::click));
            case Ui.Button b when b.onClick != null -> run(shown, b.onClick::click);
            case Ui.ListView l when l.onSelect != null -> {
                if (l.items.stream().noneMatch(item -> item.id.equals(value))) print(player, "panel", id + ": no item " + value);
                else run(shown, a -> l.onSelect.change(a, value));
            }
            case Ui.Toggle t when t.onChange != null -> {
                boolean on = value == null ? !t.value : Set.of("on", "true", "yes").contains(value.toLowerCase(Locale.ROOT));
                run(shown, a -> t.onChange.change(a, on));
            }
            case Ui.NumberField n when n.onChange != null -> {
                Double number = parse(value);
                if (number == null) print(player, "panel", id + ": not a number: " + value);
                else run(shown, a -> n.onChange.change(a, number));
            }
            case Ui.Input in when in.onChange != null -> {
                String text = value == null ? "" : value.length() > in.maxLength ? value.substring(0, in.maxLength) : value;
                run(shown, a -> in.onChange.change(a, text));
            }
            case Ui.Select s when s.onChange != null -> {
                if (!s.options.containsKey(value)) print(player, "panel", id + ": no option " + value);
                else run(shown, a -> s.onChange.change(a, value));
            }
            default -> print(player, "panel", id + " does nothing");
        }
    }

    private static Double parse(String value) {
        try { return value == null ? null : Double.valueOf(value); }
        catch (NumberFormatException notNumber) { return null; }
    }

    /** The PanelAction of one callback: refresh and close happen after it returns. */
    private static final class Action implements PanelAction {
        final Player player;
        boolean refresh, closed;
        Consumer<Player> next;

        Action(Player player) { this.player = player; }

        @Override public Player player() { return player; }

        @Override public void refresh() { refresh = true; }

        @Override public void closeAndThen(Consumer<Player> next) {
            closed = true;
            this.next = next;
        }
    }

    private void run(Shown shown, Function<PanelAction, Result> handler) {
        Player player = shown.player;
        Action action = new Action(player);
        Result result;
        try {
            result = handler.apply(action);
        } catch (RuntimeException failure) {
            log.log(Level.WARNING, "Panel " + shown.id + " of " + shown.panels.owner.getName() + " failed", failure);
            player.sendMessage("Something went wrong.");
            return;
        }
        if (result != null && result.message() != null) player.sendMessage(result.message());
        if (action.closed) {
            open.remove(player.getUniqueId(), shown);
            if (action.next != null) action.next.accept(player);
        } else if (action.refresh && open.get(player.getUniqueId()) == shown) {
            rerender(shown);
        }
    }

    private void rerender(Shown shown) {
        try {
            if (shown.player.isOnline() && shown.spec.access.test(shown.player)) {
                shown.panel = shown.spec.render.apply(new PanelSpec.RenderCtx(shown.player));
                return;
            }
        } catch (RuntimeException failure) {
            log.log(Level.WARNING, "Panel " + shown.id + " could not be rendered", failure);
        }
        open.remove(shown.player.getUniqueId(), shown);
    }

    private void ask(Shown back, String title, String text, Runnable yes) {
        open(back.player, new Dialog(back.panels.owner, true, title, text, "", yes, null, null, p -> true, back, false));
    }

    private void open(Player player, Dialog dialog) {
        player.closeInventory();
        open.put(player.getUniqueId(), dialog);
        if (!dialog.chat) { printDialog(player, dialog); return; }
        player.sendMessage(texts.apply(player, dialog.title));
        for (String line : texts.apply(player, dialog.text).split("\n", -1)) player.sendMessage(line);
        player.sendMessage(dialog.confirm ? "Answer yes or no." : "Answer with the text (now \"" + dialog.initial + "\"); an empty answer cancels.");
    }

    /** Yes or cancel; title and message are plain text (or lang refs). A chest client is asked in chat. */
    public void confirm(Plugin owner, Player player, String title, String message, Runnable yes, Runnable cancel,
            Predicate<? super Player> stillValid) {
        open(player, new Dialog(owner, true, title, message, "", yes, null, cancel, stillValid::test, null, chestClient(player)));
    }

    /** A text field; submit gets the text. A chest client is asked in chat. */
    public void prompt(Plugin owner, Player player, String title, String label, String initial, Consumer<String> submit,
            Runnable cancel, Predicate<? super Player> stillValid) {
        open(player, new Dialog(owner, false, title, label, initial == null ? "" : initial, null, submit, cancel, stillValid::test, null,
                chestClient(player)));
    }

    /** "yes" or "no" for a confirm; the text for a prompt, where an empty answer cancels. */
    public void answer(Player player, String answer) {
        UUID id = player.getUniqueId();
        if (!(current(player) instanceof Dialog d)) { print(player, "dialog", "nothing to answer"); return; }
        String text = answer == null ? "" : answer;
        if (d.confirm && !Set.of("yes", "no").contains(text.toLowerCase(Locale.ROOT))) { print(player, "dialog", "answer yes or no"); return; }
        open.remove(id, d);
        if (!d.valid.test(player)) return;
        if (d.back != null) open.put(id, d.back);
        try {
            if (!d.confirm && !text.isEmpty()) d.submit.accept(text);
            else if (!d.confirm) { if (d.cancel != null) d.cancel.run(); }
            else if (text.equalsIgnoreCase("yes")) d.yes.run();
            else if (d.cancel != null) d.cancel.run();
        } catch (RuntimeException failure) {
            log.log(Level.WARNING, "Dialog of " + d.owner.getName() + " failed", failure);
        }
    }
}
