/*
 * Builds a 54-slot chest listing one axis of travel destinations (homes or warps) per page, with a
 * fixed button strip, and maps each clicked slot to an action. Every state change (paging, arming
 * a deletion, filtering, switching axis) rebuilds the whole inventory through draw. The page and
 * the armed slot live only in the arguments and closures of that call, while the filter and axis
 * are stored through menu.browse and read back on the next draw. confirmSpawn snapshots what it
 * shows and applies a spawn change only if nothing drifted before confirmation.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** The double-chest travel menu: up to 43 slots of destinations per page over a fixed strip, with a two-click deletion. */
final class TravelChest {

    /** One destination as drawn, carrying the axis it lives on for both actions and the confirm key. */
    record Slot(TravelGates.Kind kind, TravelMenu.Entry entry) {}

    /**
     * Slots 0 to 42 hold destinations, slot 43 is the filter and slot 44 the axis toggle, so one
     * page holds 43 entries.
     */
    static final int PAGE_SIZE = 43;
    /**
     * Raw slot indices of the bottom row of the 54-slot chest.
     */
    static final int PREVIOUS = 45, SPAWN = 46, SET_HOME = 47, SET_WARP = 48, CLOSE = 49,
            PORTALS = 50, SET_SPAWN = 51, FIRST_SPAWN = 52, NEXT = 53;

    private TravelChest() {}

    /** Opens page one of the browsed axis. */
    static void open(TravelMenu menu, Player player) {
        draw(menu, player, 0, null);
    }

    /** Matching slots, in browse order. */
    static List<Slot> slots(TravelMenu.View view, TravelMenu.Browse browse) {
        // Every slot in the list gets the same browse.kind(), and record equality over kind and
        // entry is how an armed slot is recognised again after a redraw.
        return browse.matches(view).stream().map(entry -> new Slot(browse.kind(), entry)).toList();
    }

    static int pages(int count) {
        // Ceiling division with a floor of one page, so an empty list still shows page one: 0
        // entries give 1 page, 43 give 1, and 44 give 2.
        return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * wanted is a zero-based page that need not exist, and armed is the slot awaiting a confirming
     * right-click, or null.
     */
    static void draw(TravelMenu menu, Player player, int wanted, Slot armed) {
        if (!menu.access(player)) { player.closeInventory(); return; }
        PortalsPlugin plugin = menu.plugin();
        Lang lang = menu.lang();
        PlatformCompatInterface platform = plugin.core().compat().platform();
        TravelMenu.View v = menu.view(player);
        TravelMenu.Browse browse = menu.browse(player, v);
        List<Slot> all = slots(v, browse);
        int pages = pages(all.size());
        // Clamping covers a page that vanished: with 44 entries on the second page (index 1),
        // deleting one leaves 43 entries and one page, so index 1 clamps to 0.
        int page = Math.clamp(wanted, 0, pages - 1);
        // The click callback reads this map only at click time, so entries added after the
        // inventory is created below are still found.
        Map<Integer, Consumer<ClickType>> actions = new HashMap<>();
        Inventory inventory = plugin.core().gui().createInventory(plugin.owner, null, player.getUniqueId(), 54,
                lang.text(player, "travel.chest-title", "page", page + 1, "pages", pages),
                new GuiCallbacks() {
                    @Override
                        public void click(InventoryClickEvent event) {
                        // Every click in the chest is cancelled, so no item can be moved or taken.
                        event.setCancelled(true);
                        int slot = event.getRawSlot();
                        // Raw slots 54 and up belong to the player's own inventory and are
                        // ignored.
                        if (slot < 0 || slot >= 54) return;
                        Consumer<ClickType> action = actions.get(slot);
                        ClickType click = event.getClick();
                        // The click type is read now, and the action runs later in a scheduler
                        // task, only if the player is still online by then.
                        if (action != null) plugin.getServer().getScheduler().runTask(plugin.owner, () -> {
                            if (player.isOnline()) action.accept(click);
                        });
                    }
                });

        for (int i = 0; i < PAGE_SIZE; i++) {
            // Example: on the second page (page 1), slot 0 shows entry 43.
            int index = page * PAGE_SIZE + i;
            if (index >= all.size()) break;
            Slot slot = all.get(index);
            boolean home = slot.kind() == TravelGates.Kind.HOME;
            boolean marked = slot.equals(armed);
            String name = slot.entry().name();
            // The armed marker takes precedence, so a home awaiting deletion shows as TNT rather
            // than a bed.
            Material material = marked ? Material.TNT
                    : home ? Material.RED_BED
                    : slot.entry().travel() ? Material.LODESTONE : Material.GRAY_DYE;
            inventory.setItem(i, MenuItems.item(platform, lang, player, material,
                    home ? "travel.home-item" : "travel.warp-item",
                    marked ? "travel.armed-lore" : lore(slot.entry()), "name", name));
            actions.put(i, click -> {
                // The first right-click on a deletable slot redraws with that slot armed; the new
                // closures capture it, so a second right-click on the same slot matches and
                // deletes, while a right-click on another slot arms that one instead.
                if (click.isRightClick() && slot.entry().delete()) {
                    if (!slot.equals(armed)) {  // first deletion click arms, a repeat confirms
                        draw(menu, player, page, slot);
                        return;
                    }
                    TravelGates.Msg msg = menu.delete(player, slot.kind(), name);
                    plugin.say(player, msg.key(), msg.args());
                    // Redraws on the same page unarmed, and the clamp in draw handles a page
                    // emptied by the deletion.
                    draw(menu, player, page, null);
                } else if (click.isLeftClick() && slot.entry().travel()) {
                    player.closeInventory();
                    menu.travel(player, slot.kind(), name);
                } else if (armed != null) {
                    draw(menu, player, page, null);  // any other click disarms
                }
            });
        }

        inventory.setItem(43, MenuItems.item(platform, lang, player, Material.SPYGLASS, "qol.filter", null));
        // Submitting a filter stores it with page 0 and redraws from the first page, while
        // cancelling redraws the current page unchanged.
        actions.put(43, click -> plugin.core().dialogs().prompt(plugin.owner, player,
                lang.ref("qol.filter"), lang.ref("qol.filter"), browse.filter(), value -> {
                    menu.browse(player, browse.kind(), value, 0);
                    draw(menu, player, 0, null);
                }, () -> draw(menu, player, page, null), OfflinePlayer::isOnline));

        // The toggle shows the axis not being browsed, so a home list offers warps and the
        // reverse.
        if (v.homesOn() && v.warpsOn()) {  // axis toggle, only where it has a job to do
            boolean home = browse.kind() == TravelGates.Kind.HOME;
            inventory.setItem(44, MenuItems.item(platform, lang, player,
                    home ? Material.LODESTONE : Material.RED_BED, home ? "qol.warps" : "qol.homes", null));
            actions.put(44, click -> {
                // Switching axis resets the filter to empty and the page to 0.
                menu.browse(player, home ? TravelGates.Kind.WARP : TravelGates.Kind.HOME, "", 0);
                draw(menu, player, 0, null);
            });
        }

        // Slot 22 lies in the destination area, but no action is mapped to it, so clicking the
        // placeholder does nothing.
        if (all.isEmpty()) inventory.setItem(22, MenuItems.item(platform, lang, player,
                Material.GRAY_STAINED_GLASS_PANE, "travel.empty", null));

        // Arrows and their actions exist only where a neighbouring page does, so slot 45 is inert
        // on the first page.
        if (page > 0) {
            inventory.setItem(PREVIOUS, MenuItems.item(platform, lang, player, Material.ARROW, "menu.previous", null));
            actions.put(PREVIOUS, click -> draw(menu, player, page - 1, null));
        }
        if (page < pages - 1) {
            inventory.setItem(NEXT, MenuItems.item(platform, lang, player, Material.ARROW, "menu.next", null));
            actions.put(NEXT, click -> draw(menu, player, page + 1, null));
        }

        if (v.homesOn()) {
            inventory.setItem(SET_HOME, MenuItems.item(platform, lang, player, Material.WHITE_BED,
                    "travel.set-home-item", "travel.set-home-lore", "count", v.homes().size(), "max", v.maxHomes()));
            actions.put(SET_HOME, click -> menu.prompt(player, TravelGates.Kind.HOME));
        }
        if (v.spawnOn()) {
            inventory.setItem(SPAWN, MenuItems.item(platform, lang, player, Material.COMPASS, "travel.spawn-item", "travel.spawn-lore"));
            actions.put(SPAWN, click -> {
                player.closeInventory();
                plugin.spawnCommand(player);
            });
        }
        if (v.setSpawn()) {
            inventory.setItem(SET_SPAWN, MenuItems.item(platform, lang, player, Material.RESPAWN_ANCHOR,
                    "travel.set-spawn-item", "travel.set-spawn-lore"));
            actions.put(SET_SPAWN, click -> confirmSpawn(menu, player, false, false, () -> draw(menu, player, page, null)));
        }
        // Both spawn buttons depend on the same setSpawn flag.
        if (v.setSpawn()) {
            inventory.setItem(FIRST_SPAWN, MenuItems.item(platform, lang, player, Material.OAK_SAPLING,
                    "travel.first-item", v.firstSet() ? "travel.first-lore-set" : "travel.first-lore"));
            // Right click clears the first spawn, any other click sets it.
            actions.put(FIRST_SPAWN, click -> confirmSpawn(menu, player, true, click.isRightClick(),
                    () -> draw(menu, player, page, null)));
        }
        if (v.manage()) {
            inventory.setItem(SET_WARP, MenuItems.item(platform, lang, player, Material.BEACON,
                    "travel.set-warp-item", "travel.set-warp-lore"));
            actions.put(SET_WARP, click -> menu.prompt(player, TravelGates.Kind.WARP));
        }
        // The CLOSE slot turns into the upgrades button whenever the view lists any upgrades.
        if (v.upgrades().isEmpty()) {
            inventory.setItem(CLOSE, MenuItems.item(platform, lang, player, Material.BARRIER, "menu.close", null));
            actions.put(CLOSE, click -> player.closeInventory());
        } else {
            inventory.setItem(CLOSE, MenuItems.item(platform, lang, player, Material.EXPERIENCE_BOTTLE,
                    "travel.upgrades-item", "travel.upgrades-lore", "levels", v.xpLevels()));
            actions.put(CLOSE, click -> UpgradeChest.open(menu, player));
        }
        if (v.portals()) {
            inventory.setItem(PORTALS, MenuItems.item(platform, lang, player, Material.ENDER_EYE, "travel.portals-item", null));
            actions.put(PORTALS, click -> plugin.run(player, "menu"));
        }

        player.openInventory(inventory);
    }

    /**
     * Asks to confirm a spawn change; on confirm it is applied only if the spawn point, the world, the scope and the
     * player's position still match what the confirmation showed.
     */
    static void confirmSpawn(TravelMenu menu, Player player, boolean first, boolean clear, Runnable back) {
        PortalsPlugin plugin = menu.plugin();
        TravelGates gates = plugin.travelGates();
        World world = player.getWorld();
        // The scope, the saved point and the proposed point are captured when the question is
        // asked, so the confirm step can compare them with fresh values.
        SpawnPoints.Scope scope = SpawnPoints.Scope.read(plugin.getConfig());
        // An absent first spawn becomes null, which Objects.equals below compares correctly with a
        // null read at confirm time.
        TravelPoints.Point saved = first ? gates.firstSpawnPoint(world).orElse(null) : gates.spawnPoint(world);
        TravelPoints.Point proposed = TravelGates.here(player);
        // clear is only ever true together with first from the FIRST_SPAWN button, which gives the
        // three keys used here.
        String action = clear ? "clear-first" : first ? "set-first" : "set-spawn";
        // The text shows the current value, or a dash when none is set, and appends the proposed
        // position unless the change is a clear.
        String message = menu.lang().plain(player, "travel." + action + "-text")
                + "\n" + (saved == null ? "\u2014" : gates.describe(saved));
        if (!clear) message += " \u2192 " + gates.describe(proposed);
        plugin.confirm(player, "travel." + action + "-title", message, () -> {
            TravelPoints.Point current = first ? gates.firstSpawnPoint(world).orElse(null) : gates.spawnPoint(world);
            // Any drift rejects the change: a config reload that changes the scope, a world
            // change, another edit to the point, or the player moving even one block after the
            // prompt.
            if (scope != SpawnPoints.Scope.read(plugin.getConfig())
                    || !world.equals(player.getWorld())
                    || !Objects.equals(current, saved)
                    || (!clear && !proposed.equals(TravelGates.here(player)))) {
                plugin.say(player, "qol.changed");
            } else {
                plugin.setSpawnCommand(player,
                        first ? "first" : null, clear ? "clear" : null);
            }
            // back runs after both outcomes and is also passed as the cancel callback, so the menu
            // reopens in every case.
            back.run();
        }, back);
    }

    /**
     * An entry that allows neither travel nor deletion still gets the delete-only lore.
     */
    static String lore(TravelMenu.Entry e) {
        if (e.travel() && e.delete()) return "travel.travel-delete-lore";
        return e.travel() ? "travel.travel-lore" : "travel.delete-only-lore";
    }
}
