// Replacement of Vystorm Core for the console server: core chests, the main menu (/vmenu), panels, player menu, HUD cards.
package Vystorm.vystorm_core._uiMethods.autoGui;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Screens;
import Vystorm.vystorm_core.panel.Ui;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.screen.HudCard;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import standin.server.StandServer;

public class GuiService {
    /** An entry of the main menu: label and description are plain text or lang refs. */
    public record MenuEntry(Plugin owner, String id, String label, Material icon, Predicate<Player> visible,
            Consumer<Player> open, String group, String description) {}

    /** Holder of a core-made chest: clicks go to its callbacks. */
    private static final class Chest implements InventoryHolder {
        final Plugin owner;
        final UUID viewer;
        final GuiCallbacks callbacks;
        Inventory inventory;

        Chest(Plugin owner, UUID viewer, GuiCallbacks callbacks) {
            this.owner = owner;
            this.viewer = viewer;
            this.callbacks = callbacks;
        }

        @Override public Inventory getInventory() { return inventory; }
    }

    private final Plugin core;
    private final BiFunction<CommandSender, String, String> texts;
    private final Map<String, MenuEntry> menu = new ConcurrentHashMap<>();
    private final Panels.Registry panels;
    private final PlayerMenu playerMenu = new PlayerMenu(this);
    private final Huds huds = new Huds();

    public GuiService(Plugin core, Screens screens, BiFunction<CommandSender, String, String> texts) {
        this.core = core;
        this.texts = texts;
        panels = new Panels.Registry(screens);
        panels.of(core).register("main", PanelSpec.builder("Menu").render(ctx -> main(ctx.player())).fallback(this::mainChest).build());
    }

    public Plugin core() { return core; }

    /** Adds an entry to the main menu. */
    public void registerMenu(Plugin owner, String id, String label, Material icon, Predicate<Player> visible,
            Consumer<Player> open, String group, String description) {
        menu.put(owner.getName() + ":" + id, new MenuEntry(owner, id, label, icon, visible, open, group, description));
    }

    /** A chest whose clicks (also below it or outside it) go to callbacks; holder is replaced by the core's own. */
    public Inventory createInventory(Plugin owner, InventoryHolder holder, UUID viewer, int size, String title, GuiCallbacks callbacks) {
        Chest chest = new Chest(owner, viewer, callbacks);
        chest.inventory = Bukkit.createInventory(chest, size, title);
        return chest.inventory;
    }

    /** Routes a click on a core-made chest to its callbacks (CorePlugin's listener). */
    public void click(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Chest chest)) return;
        if (!chest.owner.isEnabled() || !event.getWhoClicked().getUniqueId().equals(chest.viewer)) {
            event.setCancelled(true);
            return;
        }
        try {
            chest.callbacks.click(event);
        } catch (RuntimeException failure) {
            event.setCancelled(true);
            chest.owner.getLogger().log(Level.WARNING, "Chest click failed", failure);
        }
    }

    public Panels.Registry panels() { return panels; }

    public PlayerMenu playerMenu() { return playerMenu; }

    public Huds huds() { return huds; }

    /** Opens the main menu: a panel, or a chest on clients without panels. */
    public void openMain(Player player) { panels.of(core).open(player, "main"); }

    /** Entries the player may see: registered ones and panels listed with a menu category. */
    public List<MenuEntry> entries(Player player) {
        List<MenuEntry> all = new ArrayList<>(menu.values());
        for (Panels owned : panels.all())
            owned.specs().forEach((id, spec) -> {
                if (spec.menuCategory() != null)
                    all.add(new MenuEntry(owned.owner(), id, spec.title(), spec.icon(), spec.access(), p -> owned.open(p, id),
                            spec.menuCategory().group(), spec.description()));
            });
        List<MenuEntry> shown = new ArrayList<>();
        for (MenuEntry entry : all) {
            try {
                if (entry.owner.isEnabled() && entry.visible.test(player)) shown.add(entry);
            } catch (RuntimeException broken) {
                entry.owner.getLogger().log(Level.WARNING, "Menu entry " + entry.id + " failed", broken);
            }
        }
        shown.sort((a, b) -> a.group.equals(b.group) ? a.id.compareTo(b.id) : a.group.compareTo(b.group));
        return shown;
    }

    private Panel main(Player player) {
        Map<String, Ui.Section> groups = new LinkedHashMap<>();
        for (MenuEntry entry : entries(player)) {
            groups.computeIfAbsent(entry.group, g -> Ui.section(g).list().id(g)).child(Ui.button(entry.id)
                    .label(texts.apply(player, entry.label)).icon(Ui.item(entry.icon))
                    .tooltip(entry.description == null ? null : texts.apply(player, entry.description))
                    .onClick(a -> {
                        a.closeAndThen(entry.open);
                        return Result.ok();
                    }));
        }
        Panel panel = Panel.page("Menu");
        if (groups.isEmpty()) panel.child(Ui.text("Nothing here yet."));
        groups.values().forEach(panel::child);
        return panel.footer(Ui.button("close").label("Close").ghost().onClick(a -> {
            a.closeAndThen(p -> {});
            return Result.ok();
        }));
    }

    private void mainChest(Player player) {
        List<MenuEntry> shown = entries(player);
        int size = shown.size() <= 27 ? 27 : 54;
        Inventory chest = createInventory(core, null, player.getUniqueId(), size, "Menu", event -> {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= shown.size()) return;
            player.closeInventory();
            shown.get(slot).open.accept(player);
        });
        for (int i = 0; i < shown.size() && i < size; i++) {
            MenuEntry entry = shown.get(i);
            ItemStack item = new ItemStack(entry.icon);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text(texts.apply(player, entry.label)));
            if (entry.description != null) meta.lore(List.of(Component.text(texts.apply(player, entry.description))));
            item.setItemMeta(meta);
            chest.setItem(i, item);
        }
        player.openInventory(chest);
    }

    /** HUD cards per plug-in (gui().huds()). */
    public static final class Huds {
        public Hud of(Plugin owner) { return new Hud(owner); }
    }

    /** Shows cards to players; printed as "[Name hud] title value [bar] detail". */
    public record Hud(Plugin owner) {
        public void show(Player player, HudCard card, int ticks) {
            if (player.isOnline()) StandServer.print("[" + player.getName() + " hud] " + card.line());
        }
    }
}
