/*
 * Builds the chest menus for browsing portals, editing one portal's settings, mapping worlds and
 * planning saved trips. Each screen is a fresh Inventory from inventory(). The screen fills a
 * slot-to-action map that the click callback looks up, and runs the action one scheduler tick
 * later. Most actions pass a subcommand to plugin.run and then rebuild the screen, which reads the
 * portal again from plugin.portals(), so the screen shows the current state. Every handler checks
 * again that the portal exists and that the player may act on it. Choice lists go through
 * plugin.openChoices first and use chestChoices when that returns false.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.visual.Point3;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Click-driven portal browser, maintenance GUI, and destination chooser. */
final class PortalMenu {
    /**
     * Fills the first five rows of a 54-slot chest, slots 0–44. Slots 45–53 in the bottom row are
     * kept for navigation and extra buttons.
     */
    static final int PAGE_SIZE = 45;
    /**
     * Warmup values are ticks; detail() divides them by 20.0 to show seconds. A plain click
     * changes the warmup by 10 ticks and a shift-click by 50.
     */
    static final int WARMUP_STEP = 10, WARMUP_SHIFT_STEP = 50;

    private final PortalsPlugin plugin;
    private final Lang lang;

    PortalMenu(PortalsPlugin plugin, Lang lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    /** Own portals first, then others. */
    static List<Portal> ordered(Collection<Portal> all, UUID viewer, Predicate<Portal> visible) {
        // Sorting on a boolean puts false before true, so portals the viewer owns come first, and
        // id breaks ties in each group. Example: the viewer owns "b" and others own "a" and "c",
        // giving b, a, c. owner() must not be null, since equals is called on it.
        return all.stream()
            .filter(visible)
            .sorted(Comparator.comparing((Portal p) -> !p.owner().equals(viewer))
                .thenComparing(Portal::id))
            .toList();
    }

    /**
     * Ceiling division, never below 1, so an empty list still has one page. Example: 0 gives 1, 45
     * gives 1 and 46 gives 2.
     */
    static int pages(int count) { return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE); }

    /**
     * Clamps the requested page into 0..pages-1, so a stale page number after deletions lands on
     * the last page. Example: 100 entries give 3 pages, and wanted 5 becomes 2.
     */
    static int page(int wanted, int count) { return Math.clamp(wanted, 0, pages(count) - 1); }

    /**
     * Right-click (remove) subtracts and shift picks the larger step, with the result kept in
     * 0..200. Example: 190 plus a shift-click gives 240, clamped to 200. 5 minus a plain
     * right-click gives -5, clamped to 0.
     */
    static int warmupStep(int current, boolean remove, boolean shift) {
        int step = shift ? WARMUP_SHIFT_STEP : WARMUP_STEP;
        return Math.clamp(current + (remove ? -step : step), 0, 200);
    }

    /**
     * The browser always opens on its first page.
     */
    void open(Player player) { overview(player, 0); }

    // Top-level portal browser.
    private void overview(Player player, int wanted) {
        // Only portals that plugin.allowed accepts for this player are listed or counted for
        // paging.
        List<Portal> list = ordered(plugin.portals().values(), player.getUniqueId(),
            p -> plugin.allowed(player, p));
        // The same map is filled by list() and then by the buttons below, and Map.put keeps only
        // the last action for a slot.
        Map<Integer, Consumer<ClickType>> actions = new HashMap<>();
        Inventory inventory = list(player, "menu.title", list, wanted,
            p -> icon(player, p, "menu.portal-lore"), p -> detail(player, p.id()),
            this::overview, actions);
        // The create and door buttons need the create or the admin permission.
        if (player.hasPermission("vystormportals.create") || player.hasPermission("vystormportals.admin")) {
            inventory.setItem(53, MenuItems.item(plugin.core().compat().platform(), lang, player,
                Material.NETHER_STAR, "menu.create", "menu.create-lore"));
            actions.put(53, click -> create(player));
            if (PortalSwitches.doors(plugin.getConfig())) {
                inventory.setItem(52, MenuItems.item(plugin.core().compat().platform(), lang, player,
                    Material.OAK_DOOR, "menu.door-item", "menu.door-lore"));
                // Closes the menu before the door subcommand runs.
                actions.put(52, click -> { player.closeInventory(); plugin.run(player, "door"); });
            }
        }
        // Hub button runs /vmenu.
        button(inventory, actions, 49, player, Material.COMPASS, "qol.hub",
            () -> player.performCommand("vmenu"));
        if (plugin.tripsAvailable(player)) {
            button(inventory, actions, 48, player, Material.MAP, "qol.trips",
                () -> trips(player));
        }
        // Travel menu button, when the player has access to it.
        TravelMenu travel = plugin.travelMenu();
        // travelMenu() may return null, so it is checked before access() is called.
        if (travel != null && travel.access(player)) {
            inventory.setItem(47, MenuItems.item(plugin.core().compat().platform(), lang, player,
                Material.RED_BED, "travel.menu-item", "travel.menu-item-lore"));
            actions.put(47, click -> plugin.openTravel(player));
        }
        // The placeholder has no entry in actions, so clicking it does nothing.
        if (list.isEmpty()) {
            inventory.setItem(22, MenuItems.item(plugin.core().compat().platform(), lang, player,
                Material.GRAY_STAINED_GLASS_PANE, "menu.empty", "menu.empty-lore"));
        }
        player.openInventory(inventory);
    }

    // Shared paginated-list renderer.
    private Inventory list(Player player, String titleKey, List<Portal> list, int wanted,
                           Function<Portal, ItemStack> icon, Consumer<Portal> click,
                           PageOpener reopen, Map<Integer, Consumer<ClickType>> actions) {
        // After clamping, page * PAGE_SIZE is always inside the list unless the list is empty.
        int page = page(wanted, list.size());
        int pages = pages(list.size());
        // The title shows the page 1-based, so the first page reads as page 1 of pages.
        Inventory inventory = inventory(player, 54,
            lang.text(player, titleKey, "page", page + 1, "pages", pages), actions);
        // Stops at slot 44 or at the end of the list. Example: with 50 portals, page 1 fills slots
        // 0–4 with entries 45–49.
        for (int slot = 0; slot < PAGE_SIZE && page * PAGE_SIZE + slot < list.size(); slot++) {
            Portal portal = list.get(page * PAGE_SIZE + slot);
            inventory.setItem(slot, icon.apply(portal));
            // Each lambda captures its own portal, so a click acts on the entry drawn in that
            // slot.
            actions.put(slot, c -> click.accept(portal));
        }
        if (page > 0) {
            inventory.setItem(45, MenuItems.item(plugin.core().compat().platform(), lang, player,
                Material.ARROW, "menu.previous", null));
            // reopen lets each caller rebuild its own screen at the new page with its own filters
            // and extra buttons.
            actions.put(45, c -> reopen.open(player, page - 1));
        }
        if (page < pages - 1) {
            inventory.setItem(51, MenuItems.item(plugin.core().compat().platform(), lang, player,
                Material.ARROW, "menu.next", null));
            actions.put(51, c -> reopen.open(player, page + 1));
        }
        inventory.setItem(49, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.BARRIER, "menu.close", null));
        actions.put(49, c -> player.closeInventory());
        return inventory;
    }

    /**
     * Callback that rebuilds a paged screen for a player at a given page; list() uses it for the
     * previous and next arrows.
     */
    @FunctionalInterface
    private interface PageOpener { void open(Player player, int page); }

    // Per-portal maintenance page.
    private void detail(Player player, String id) {
        // Looks the portal up again by id. If it was deleted, or the player lost access, the
        // browser opens instead.
        Portal portal = plugin.portals().get(id);
        if (portal == null || !plugin.allowed(player, portal)) { overview(player, 0); return; }
        Map<Integer, Consumer<ClickType>> actions = new HashMap<>();
        // The maintenance page uses a 27-slot chest; slot 4 shows the portal and slot 22 leads
        // back.
        Inventory inventory = inventory(player, 27,
            lang.text(player, "menu.detail-title", "name", portal.id()), actions);
        inventory.setItem(4, icon(player, portal, "menu.detail-lore"));
        inventory.setItem(14, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.COMPASS, "menu.locate", "menu.locate-lore"));
        actions.put(14, c -> locate(player, portal));
        inventory.setItem(22, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.ARROW, "menu.back", null));
        actions.put(22, c -> overview(player, 0));
        // Editing controls only for players who may edit this portal.
        if (plugin.canEdit(player, portal)) {
            // Pause/resume only while the maintenance switch is on.
            if (PortalSwitches.maintenance(plugin.getConfig())) {
                inventory.setItem(15, MenuItems.item(plugin.core().compat().platform(), lang, player,
                    portal.paused() ? Material.REDSTONE_TORCH : Material.LEVER,
                    portal.paused() ? "menu.resume" : "menu.pause", "menu.pause-lore"));
                // Reads paused() from the portal drawn on this page. change() then rebuilds the
                // page, so the next click sees the updated portal.
                actions.put(15, c -> change(player, id, portal.paused() ? "resume" : "pause", id));
            }
            button(inventory, actions, 18, player, Material.NAME_TAG, "qol.rename",
                () -> rename(player, id));
            if (plugin.trust().enabled()) {
                button(inventory, actions, 19, player, Material.PLAYER_HEAD, "qol.trusted",
                    () -> trusted(player, id, 0));
            }
            // Kept so that the click sends the opposite access value to the one shown.
            boolean open = portal.publicAccess();
            inventory.setItem(10, MenuItems.item(plugin.core().compat().platform(), lang, player,
                open ? Material.LIME_DYE : Material.GRAY_DYE,
                open ? "menu.access-public" : "menu.access-private", "menu.access-lore"));
            actions.put(10, c -> change(player, id, "access", id, open ? "private" : "public"));
            // Objects.toString shows "-" in the lore when the portal has no target.
            inventory.setItem(11, MenuItems.item(plugin.core().compat().platform(), lang, player,
                Material.LEAD, "menu.link", "menu.link-lore",
                "target", Objects.toString(portal.target(), "-")));
            actions.put(11, c -> linkPicker(player, id, 0));
            // The unlink button only appears while a target is set.
            if (portal.target() != null) {
                inventory.setItem(12, MenuItems.item(plugin.core().compat().platform(), lang, player,
                    Material.SHEARS, "menu.unlink", "menu.unlink-lore", "target", portal.target()));
                actions.put(12, c -> change(player, id, "unlink", id));
            }
            inventory.setItem(13, MenuItems.item(plugin.core().compat().platform(), lang, player,
                Material.CLOCK, "menu.warmup", "menu.warmup-lore",
                "ticks", portal.warmupTicks(), "seconds", portal.warmupTicks() / 20.0));
            // The new value comes from the warmup drawn on this page. Example: at 40 ticks a
            // shift-right-click gives 40 - 50, clamped to 0.
            actions.put(13, c -> change(player, id, "warmup", id,
                Integer.toString(warmupStep(portal.warmupTicks(), c.isRightClick(), c.isShiftClick()))));
            // Needs both the hours service and the opening-hours config switch. The page falls
            // back to the "always" text when the portal has no schedule.
            if (plugin.hours() != null
                && PortalSwitches.on(plugin.getConfig(), "opening-hours.enabled")) {
                String summary = plugin.hours().of(id)
                    .map(s -> hoursSummary(player, s))
                    .orElse(lang.plain(player, "hours.always"));
                inventory.setItem(9, MenuItems.item(plugin.core().compat().platform(), lang, player,
                    Material.DAYLIGHT_DETECTOR, "hours.menu", "hours.menu-lore", "hours", summary));
                actions.put(9, c -> hours(player, id));
            }
            if (PortalSwitches.designer(plugin.getConfig())) {
                inventory.setItem(17, MenuItems.item(plugin.core().compat().platform(), lang, player,
                    Material.FIREWORK_STAR, "menu.style", "menu.style-lore"));
                actions.put(17, c -> style(player, id));
            }
            inventory.setItem(16, MenuItems.item(plugin.core().compat().platform(), lang, player,
                Material.LAVA_BUCKET, "menu.delete", "menu.delete-lore"));
            // Deleting needs a shift-click; a plain click only sends a hint. The command does not
            // go through change(), so no page is reopened afterwards.
            actions.put(16, c -> {
                if (!c.isShiftClick()) {
                    lang.send(player, "menu.delete-hint", "name", id);
                    return;
                }
                plugin.run(player, "delete", id);
            });
        }
        player.openInventory(inventory);
    }

    private void style(Player player, String id) {
        Portal portal = plugin.portals().get(id);
        // Also checks that the styles service exists and the designer switch is on, because
        // setStyle and preview use them.
        if (portal == null || !plugin.canEdit(player, portal)
            || plugin.styles() == null || !PortalSwitches.designer(plugin.getConfig())) {
            overview(player, 0); return;
        }
        // Every button below builds its new Style from this snapshot and replaces one field at a
        // time.
        PortalStyles.Style s = plugin.styles().of(id);
        Map<Integer, Consumer<ClickType>> actions = new HashMap<>();
        Inventory inventory = inventory(player, 27,
            lang.text(player, "style.title", "name", id), actions);
        inventory.setItem(10, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.BLAZE_POWDER, "style.particle", "style.cycle-lore",
            "value", lang.plain(player, "style.choice." + s.particle())));
        // Right-click is passed to PortalStyles.cycle as its direction flag; particle, sound and
        // arrival each cycle through their own list.
        actions.put(10, c -> setStyle(player, id, new PortalStyles.Style(
            PortalStyles.cycle(PortalStyles.PARTICLES, s.particle(), c.isRightClick()),
            s.sound(), s.arrival())));
        inventory.setItem(12, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.NOTE_BLOCK, "style.sound", "style.cycle-lore",
            "value", lang.plain(player, "style.choice." + s.sound())));
        actions.put(12, c -> setStyle(player, id, new PortalStyles.Style(
            s.particle(), PortalStyles.cycle(PortalStyles.SOUNDS, s.sound(), c.isRightClick()),
            s.arrival())));
        inventory.setItem(14, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.ENDER_PEARL, "style.arrival", "style.cycle-lore",
            "value", lang.plain(player, "style.choice." + s.arrival())));
        actions.put(14, c -> setStyle(player, id, new PortalStyles.Style(
            s.particle(), s.sound(), PortalStyles.cycle(PortalStyles.ARRIVALS, s.arrival(), c.isRightClick()))));
        inventory.setItem(16, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.SPYGLASS, "style.preview", "style.preview-lore"));
        // Plays the style drawn on this page, not a style saved since.
        actions.put(16, c -> preview(player, portal, s));
        inventory.setItem(22, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.ARROW, "menu.back", null));
        actions.put(22, c -> detail(player, id));
        player.openInventory(inventory);
    }

    /**
     * Bit i of days() selects day label i+1. Example: days 0b101 lists the labels for day 1 and
     * day 3, separated by a space. The times follow after " · ", joined by an en dash.
     */
    private String hoursSummary(Player player, PortalHours.Schedule s) {
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 7; i++) if ((s.days() >> i & 1) == 1)
            days.append(days.isEmpty() ? "" : " ").append(lang.plain(player, "hours.day." + (i + 1)));
        // An empty mask still gives a readable summary instead of a blank before the times.
        if (days.isEmpty()) days.append(lang.plain(player, "hours.no-days"));
        return days + " · " + PortalHours.clock(s.open()) + "–" + PortalHours.clock(s.close());
    }

    private void hours(Player player, String id) {
        Portal portal = plugin.portals().get(id);
        if (portal == null || !plugin.canEdit(player, portal) || plugin.hours() == null
            || !PortalSwitches.on(plugin.getConfig(), "opening-hours.enabled")) {
            overview(player, 0); return;
        }
        // An empty Optional is the "always" state. The day buttons then show off, and the toggle
        // shows glowstone.
        Optional<PortalHours.Schedule> current = plugin.hours().of(id);
        // DEFAULT supplies open and close values to draw and adjust when no schedule is stored
        // yet.
        PortalHours.Schedule s = current.orElse(PortalHours.Schedule.DEFAULT);
        Map<Integer, Consumer<ClickType>> actions = new HashMap<>();
        Inventory inventory = inventory(player, 27,
            lang.text(player, "hours.title", "name", id), actions);
        for (int i = 0; i < 7; i++) {
            int day = i;
            // With no stored schedule every day is shown off, whatever bits DEFAULT has set.
            boolean on = current.isPresent() && (s.days() >> i & 1) == 1;
            inventory.setItem(1 + i, MenuItems.item(plugin.core().compat().platform(), lang, player,
                on ? Material.LIME_DYE : Material.GRAY_DYE, on ? "hours.day-on" : "hours.day-off",
                "hours.day-lore", "day", lang.plain(player, "hours.day." + (i + 1))));
            // Without a schedule a day click stores DEFAULT rather than toggling that day. The
            // first click only switches the portal to timed mode.
            actions.put(1 + i, c -> setHours(player, id,
                current.isPresent() ? s.toggleDay(day) : PortalHours.Schedule.DEFAULT));
        }
        inventory.setItem(11, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.CLOCK, "hours.open", "hours.time-lore", "time", PortalHours.clock(s.open())));
        // Shifts the opening time by timeStep from the value drawn on this page. Without a
        // schedule this starts from DEFAULT and saves a timed schedule.
        actions.put(11, c -> setHours(player, id, s.open(s.open() + timeStep(c))));
        inventory.setItem(15, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.RECOVERY_COMPASS, "hours.close", "hours.time-lore",
            "time", PortalHours.clock(s.close())));
        actions.put(15, c -> setHours(player, id, s.close(s.close() + timeStep(c))));
        inventory.setItem(13, MenuItems.item(plugin.core().compat().platform(), lang, player,
            current.isPresent() ? Material.REDSTONE_LAMP : Material.GLOWSTONE,
            current.isPresent() ? "hours.timed" : "hours.always-item", "hours.toggle-lore",
            "hours", current.map(x -> hoursSummary(player, x))
                .orElse(lang.plain(player, "hours.always"))));
        // Passes null when a schedule is stored and DEFAULT when none is, so each click flips
        // between the two states.
        actions.put(13, c -> setHours(player, id,
            current.isPresent() ? null : PortalHours.Schedule.DEFAULT));
        inventory.setItem(22, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.ARROW, "menu.back", null));
        actions.put(22, c -> detail(player, id));
        player.openInventory(inventory);
    }

    private static int timeStep(ClickType click) {
        // Shift picks 15 over 60, and right-click makes the step negative. Example: a
        // shift-right-click gives -15, a plain left-click 60.
        return (click.isShiftClick() ? 15 : 60) * (click.isRightClick() ? -1 : 1);
    }

    /**
     * Checks the portal, the edit right and the switch again at click time, because the hours page
     * may have been open for a while.
     */
    private void setHours(Player player, String id, PortalHours.Schedule schedule) {
        Portal portal = plugin.portals().get(id);
        if (portal == null || !plugin.canEdit(player, portal)
            || !PortalSwitches.on(plugin.getConfig(), "opening-hours.enabled")) {
            overview(player, 0); return;
        }
        // A save failure is reported to the player and the log. The hours page is reopened either
        // way, showing what hours() now holds.
        try { plugin.hours().set(id, schedule); }
        catch (IOException failure) {
            lang.send(player, "hours.save-failed");
            plugin.getLogger().warning("hours.yml not saved: " + failure);
        }
        hours(player, id);
    }

    /**
     * Same pattern as setHours: check again, save through the styles service, report an
     * IOException, then redraw the style page.
     */
    private void setStyle(Player player, String id, PortalStyles.Style style) {
        Portal portal = plugin.portals().get(id);
        if (portal == null || !plugin.canEdit(player, portal)
            || !PortalSwitches.designer(plugin.getConfig())) { overview(player, 0); return; }
        try { plugin.styles().set(id, style); }
        catch (IOException failure) { lang.send(player, "style.save-failed"); plugin.getLogger().warning("styles.yml not saved: " + failure); }
        style(player, id);
    }

    /**
     * A preview needs the portal's world to be loaded and to be the player's world. The outline is
     * only drawn for particles whose getDataType is Void, because no particle data is passed. The
     * sound plays at volume 0.6 and pitch 1 at the player.
     */
    void preview(Player player, Portal portal, PortalStyles.Style style) {
        World world = plugin.getServer().getWorld(portal.frame().world());
        if (world == null || !world.equals(player.getWorld())) {
            lang.send(player, "style.preview-far"); return;
        }
        Particle particle = PortalStyles.particle(style.particle());
        if (particle != null && particle.getDataType() == Void.class) {
            plugin.core().particle().visuals().particles(player, particle,
                PortalShapes.outline(plugin.core().particle().paths(), portal, 12), null);
        }
        String sound = PortalStyles.sound(style.sound());
        if (sound != null) player.playSound(player.getLocation(), sound, 0.6f, 1f);
        PortalStyles.arrival(player.getLocation(), style, player);
    }

    // Choose another editable portal as this one's target.
    private void linkPicker(Player player, String id, int wanted) {
        Portal source = plugin.portals().get(id);
        if (source == null || !plugin.canEdit(player, source)) { overview(player, 0); return; }
        // Offers every portal the player may edit except the source portal, ordered with the
        // player's own first.
        List<Portal> targets = ordered(plugin.portals().values(), player.getUniqueId(),
            p -> !p.id().equals(id) && plugin.canEdit(player, p));
        Map<Integer, Consumer<ClickType>> actions = new HashMap<>();
        Inventory inventory = list(player, "menu.link-title", targets, wanted,
            p -> icon(player, p, "menu.link-target-lore"),
            p -> plugin.run(player, "link", id, p.id()), (v, page) -> linkPicker(v, id, page), actions);
        // Slot 47 is not used by list(), so the back button sits beside the page arrows.
        inventory.setItem(47, MenuItems.item(plugin.core().compat().platform(), lang, player,
            Material.ARROW, "menu.back", null));
        actions.put(47, c -> detail(player, id));
        player.openInventory(inventory);
    }

    // Run one command, then return to the same page (updated).
    private void change(Player player, String id, String... args) {
        plugin.run(player, args);
        detail(player, id);
    }

    /**
     * Closes the menu first so the chat message and particles can be seen. Coordinates are
     * floored, not truncated: an x of -0.5 shows as -1.
     */
    void locate(Player player, Portal portal) {
        player.closeInventory();
        World world = plugin.getServer().getWorld(portal.frame().world());
        Point3 o = portal.frame().origin();
        String position = (int) Math.floor(o.x()) + " " + (int) Math.floor(o.y())
            + " " + (int) Math.floor(o.z());
        // In another world, or when the world is not loaded ("?"), only the name and position are
        // sent, with no distance or outline.
        if (world == null || !world.equals(player.getWorld())) {
            lang.send(player, "menu.locate-far", "name", portal.id(),
                "world", world == null ? "?" : world.getName(), "position", position);
            return;
        }
        // The distance is measured to the frame origin and rounded to the nearest whole block.
        long distance = Math.round(player.getLocation().distance(
            new Location(world, o.x(), o.y(), o.z())));
        lang.send(player, "menu.locate-near", "name", portal.id(),
            "position", position, "distance", distance);
        // Outline the portal frame with particles for the player.
        plugin.core().particle().visuals().particles(player, Particle.END_ROD,
            PortalShapes.outline(plugin.core().particle().paths(), portal, 12), null);
    }

    /**
     * One row in a choice screen: the label shown, its icon and the action run when it is picked.
     */
    record Choice(String label, Material icon, Runnable action) {}

    // ── small shared bits ──────────────────────────────────────────────

    private void button(Inventory inv, Map<Integer, Consumer<ClickType>> actions, int slot,
                        Player player, Material icon, String key, Runnable action, Object... args) {
        // Passes null lore and sends args to the label key. The put replaces any earlier action
        // for the same slot.
        inv.setItem(slot, MenuItems.item(plugin.core().compat().platform(), lang, player, icon, key, null, args));
        actions.put(slot, click -> action.run());
    }

    /** Choice list through the plugin's own opener, with the chest menu as fallback. */
    private void choices(Player player, String title, List<Choice> choices,
                         int page, Runnable back) {
        // openChoices returns true when it showed the list itself. Otherwise the chest version
        // below is used.
        if (plugin.openChoices(player, title, choices, page, back)) return;
        chestChoices(player, title, choices, page, back);
    }

    @SuppressWarnings("deprecation")
    void chestChoices(Player player, String title, List<Choice> choices, int wanted, Runnable back) {
        int page = page(wanted, choices.size());
        Map<Integer, Consumer<ClickType>> actions = new HashMap<>();
        Inventory inv = inventory(player, 54, title, actions);
        for (int i = 0; i < PAGE_SIZE && page * PAGE_SIZE + i < choices.size(); i++) {
            Choice choice = choices.get(page * PAGE_SIZE + i);
            button(inv, actions, i, player, choice.icon(), "menu.portal", choice.action(),
                "name", choice.label());
        }
        if (page > 0) button(inv, actions, 45, player, Material.ARROW, "menu.previous",
            () -> chestChoices(player, title, choices, page - 1, back));
        // page + 1 < pages is the same last-page test as page < pages - 1 in list().
        if (page + 1 < pages(choices.size())) button(inv, actions, 53, player, Material.ARROW, "menu.next",
            () -> chestChoices(player, title, choices, page + 1, back));
        button(inv, actions, 49, player, Material.ARROW, "menu.back", back);
        player.openInventory(inv);
    }

    /** Picks a source world, then its counterpart world, and stores the
     *  mapping under world-links in config.yml. */
    @SuppressWarnings("deprecation")
    void worlds(Player player, World source) {
        if (!player.hasPermission("vystormportals.admin")) return;
        List<Choice> rows = new ArrayList<>();
        for (World world : plugin.getServer().getWorlds()) {
            // Environments other than these three map to null and are always skipped.
            String key = switch (world.getEnvironment()) {
                case NORMAL -> "overworld";
                case NETHER -> "nether";
                case THE_END -> "end";
                default -> null;
            };
            // From an overworld every other dimension is offered; from
            // other dimensions only overworlds.
            if (key == null || source != null
                && (world.getEnvironment() == source.getEnvironment()
                    || source.getEnvironment() != World.Environment.NORMAL
                    && !key.equals("overworld"))) continue;
            rows.add(new Choice(world.getName(), Material.COMPASS, () -> {
                if (source == null) {
                    worlds(player, world);
                    return;
                }
                if (!player.hasPermission("vystormportals.admin")) return;
                // Reads config.yml from disk, so other keys in the file survive the write. Example
                // key: world-links.<source uid>.nether set to the chosen world's name.
                // reloadSettings runs after the write.
                Path path = plugin.getDataFolder().toPath().resolve("config.yml");
                try {
                    YamlConfiguration yaml = new YamlConfiguration();
                    yaml.load(path.toFile());
                    yaml.set("world-links." + source.getUID() + "." + key, world.getName());
                    plugin.core().data().files().write(path, yaml);
                    plugin.reloadSettings();
                    player.sendMessage(source.getName() + " → " + world.getName());
                } catch (Exception failure) {
                    plugin.say(player, "failed");
                    plugin.getLogger().warning("Cannot save world mapping: " + failure);
                }
            }));
        }
        // The back action leads to the portal browser in both steps.
        choices(player, source == null ? "🌐 →" : source.getName() + " →", rows, 0,
            () -> open(player));
    }

    /**
     * Returns without opening anything when the portal is gone, the player may not edit it, or
     * trust is off. The first row adds a player, and one revoke row follows for each trusted UUID,
     * sorted by display name.
     */
    void trusted(Player player, String id, int page) {
        Portal portal = plugin.portals().get(id);
        if (portal == null || !plugin.canEdit(player, portal) 
            || !plugin.trust().enabled()) return;
        List<Choice> rows = new ArrayList<>();
        rows.add(new Choice(lang.plain(player, "qol.add"), Material.PLAYER_HEAD, () -> {
            // Built when the add row is clicked, so it holds the players online at that moment,
            // minus the owner and anyone already trusted.
            List<Choice> candidates = plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> !p.getUniqueId().equals(portal.owner())
                    && !portal.trusted().contains(p.getUniqueId()))
                .sorted(Comparator.comparing(Player::getName))
                .map(p -> new Choice(p.getName(), Material.PLAYER_HEAD, () -> {
                    // After trusting, the list reopens at page 0 so the new entry is in the sorted
                    // list.
                    plugin.run(player, "trust", id, p.getName());
                    trusted(player, id, 0);
                }))
                .toList();
            choices(player, lang.plain(player, "qol.add"), candidates, 0,
                () -> trusted(player, id, 0));
        }));
        portal.trusted().stream()
            .sorted(Comparator.comparing(plugin::playerName))
            .forEach(uuid -> rows.add(new Choice(
                lang.plain(player, "qol.revoke", "name", plugin.playerName(uuid)),
                Material.SHEARS, () -> {
                    // Revokes by UUID string, so it works for players who are offline, and stays
                    // on the same page.
                    plugin.run(player, "untrust", id, uuid.toString());
                    trusted(player, id, page);
                })));
        choices(player, lang.plain(player, "qol.trusted"), rows, page,
            () -> detail(player, id));
    }

    // ── Routes ─────────────────────────────────────────────────────────

    /** Saved-trip browser; a saved row opens its route page. */
    void trips(Player player) {
        // Rows are, in order: a new trip, one row per saved trip, and cancel. The back action runs
        // the "menu" subcommand.
        if (!plugin.tripsAvailable(player)) return;
        List<Choice> rows = new ArrayList<>();
        rows.add(new Choice(lang.plain(player, "qol.new-trip"),
            Material.WRITABLE_BOOK, () -> stops(player, List.of())));
        for (PortalTrip trip : plugin.trips().saved(player))
            rows.add(new Choice(trip.id(), Material.MAP, () -> route(player, trip)));
        rows.add(new Choice(lang.plain(player, "qol.cancel"),
            Material.BARRIER, () -> tripCommand(player, "cancel")));
        choices(player, lang.plain(player, "qol.trips"), rows, 0,
            () -> plugin.run(player, "menu"));
    }

    /** Runs a trip subcommand, re-checking at click time that trips are
     *  still available to the player. */
    private void tripCommand(Player player, String args) {
        // A trips screen may stay open after access is lost, so each click checks availability
        // again.
        if (plugin.tripsAvailable(player)) plugin.trips().command(player, args);
    }

    /**
     * The first row shows the stops joined by arrows and runs "show". The other rows start or
     * delete the trip, each behind a confirm step.
     */
    private void route(Player player, PortalTrip trip) {
        if (!plugin.tripsAvailable(player)) return;
        String preview = String.join(" → ", trip.stops());
        List<Choice> rows = List.of(
            new Choice(preview, Material.MAP, () -> tripCommand(player, "show " + trip.id())),
            new Choice(lang.plain(player, "qol.start"), Material.COMPASS, () -> {
                // Confirmation is only asked while the trip is being previewed after "start". It
                // checks previewing() again before "confirm", because the preview may have ended
                // meanwhile.
                tripCommand(player, "start " + trip.id());
                if (plugin.trips().previewing(player, trip))
                    plugin.confirm(player, "qol.start", preview,
                        () -> { if (plugin.trips().previewing(player, trip)) tripCommand(player, "confirm"); },
                        () -> tripCommand(player, "cancel"));
            }),
            new Choice(lang.plain(player, "qol.delete-trip"), Material.LAVA_BUCKET,
                () -> plugin.confirm(player, "qol.delete-trip", trip.id() + " · " + preview,
                    () -> {
                        // Deletes only if the trip is still saved, since the confirm may have
                        // waited. The trip list reopens either way.
                        if (plugin.trips().saved(player).contains(trip)) tripCommand(player, "delete " + trip.id());
                        trips(player);
                    }, () -> route(player, trip))));
        choices(player, trip.id(), rows, 0, () -> trips(player));
    }

    /**
     * Each screen holds an immutable stop list. Saving needs at least 2 stops and new stops stop
     * being offered at 8. Back drops the last stop, or returns to the trip list when none remain.
     */
    private void stops(Player player, List<String> stops) {
        if (!plugin.tripsAvailable(player)) return;
        List<Choice> rows = new ArrayList<>();
        if (stops.size() >= 2)
            rows.add(new Choice(lang.plain(player, "qol.save"), Material.WRITABLE_BOOK, () ->
                prompt(player, "qol.new-trip", "", name -> {
                    // Names must be 1–24 letters, digits, underscores or hyphens; "my trip" fails
                    // because of the space. The trip list reopens after either outcome.
                    if (name.matches("[a-zA-Z0-9_-]{1,24}"))
                        tripCommand(player, "save " + name + " " + String.join(" ", stops));
                    else plugin.say(player, "trip-usage");
                    trips(player);
                }, () -> stops(player, stops))));
        if (stops.size() < 8) for (String id : plugin.trips().suggest(player, "save", "route", "")) {
            // A stop already in the list is not offered again.
            if (stops.contains(id)) continue;
            rows.add(new Choice(id, Material.ENDER_EYE, () -> {
                List<String> next = new ArrayList<>(stops);
                next.add(id);
                // Copies into a fresh list so the previous screen's stops stay unchanged for its
                // back action.
                stops(player, List.copyOf(next));
            }));
        }
        choices(player, lang.plain(player, "qol.stops") + " " + String.join(" → ", stops), rows, 0,
            () -> { if (stops.isEmpty()) trips(player); else stops(player, stops.subList(0, stops.size() - 1)); });
    }

    /** Text prompt through the core dialog service. */
    private void prompt(Player player, String key, String value,
                             Consumer<String> done, Runnable back) {
        // The same localized key serves as title and question. OfflinePlayer::isOnline is passed
        // as the last argument.
        plugin.core().dialogs().prompt(plugin.owner, player,
            lang.ref(key), lang.ref(key), value, done, back,
            OfflinePlayer::isOnline);
    }

    /**
     * Goes to the browser after renaming, because the old id may no longer exist for detail().
     */
    void rename(Player player, String id) {
        prompt(player, "qol.rename", id, name -> {
            plugin.run(player, "rename", id, name.strip());
            overview(player, 0);
        }, () -> detail(player, id));
    }

    /**
     * When plugin.creatingFlat is true, the size picker is skipped and a 3×3 portal is created.
     */
    void create(Player player) {
        if (plugin.creatingFlat(player)) { create(player, 3, 3); return; }
        dimensions(player, 3, 3);
    }

    /**
     * Shows width and height rows, each opening a 2–8 picker. A pick replaces one dimension and
     * keeps the other: from 3×3, choosing a height of 5 redraws at 3×5.
     */
    private void dimensions(Player player, int width, int height) {
        List<Choice> fields = new ArrayList<>();
        for (boolean horizontal : List.of(true, false)) {
            String label = lang.plain(player, horizontal ? "qol.width" : "qol.height",
                "value", horizontal ? width : height);
            fields.add(new Choice(label, Material.REPEATER, () -> {
                List<Choice> sizes = IntStream.rangeClosed(2, 8).mapToObj(value ->
                    new Choice(Integer.toString(value), Material.REPEATER, () ->
                        dimensions(player, horizontal ? value : width, horizontal ? height : value)))
                    .toList();
                choices(player, label, sizes, 0, () -> dimensions(player, width, height));
            }));
        }
        fields.add(new Choice(lang.plain(player, "menu.create"), Material.NETHER_STAR,
            () -> create(player, width, height)));
        choices(player, lang.plain(player, "menu.create-title"), fields, 0,
            () -> plugin.run(player, "menu"));
    }

    // Asks for the portal name, then runs the create command; without
    // dialogs a fallback hint is sent instead.
    private void create(Player player, int width, int height) {
        player.closeInventory();
        try {
            plugin.core().dialogs().prompt(plugin.owner, player,
                lang.ref("menu.create-title"), lang.ref("menu.create-question"), "",
                name -> plugin.run(player, "create", name.strip().replace(' ', '-'),
                    Integer.toString(width), Integer.toString(height)),
                () -> {}, OfflinePlayer::isOnline);
        } catch (RuntimeException | LinkageError noDialogs) {
            lang.send(player, "menu.create-fallback");
        }
    }

    /**
     * The icon shows the state: paused portals get a redstone block whether linked or not, and
     * open portals get a pearl when unlinked or an eye when linked.
     */
    private ItemStack icon(Player player, Portal portal, String loreKey) {
        World world = plugin.getServer().getWorld(portal.frame().world());
        // PortalsPlugin.info is read by position; the lore takes entries 0–3 and 5–7.
        Object[] info = PortalsPlugin.info(portal,
            world == null ? "?" : world.getName(), plugin.playerName(portal.owner()));
        Material material = portal.paused() ? Material.REDSTONE_BLOCK
            : portal.target() == null ? Material.ENDER_PEARL : Material.ENDER_EYE;
        return MenuItems.item(plugin.core().compat().platform(), lang, player, material, "menu.portal", loreKey,
            "name", info[0], "world", info[1], "position", info[2], "size", info[3],
            "access", lang.plain(player, portal.publicAccess() ? "menu.public" : "menu.private"),
            "warmup", info[5], "target", info[6], "owner", info[7],
            "status", lang.plain(player, portal.paused() ? "menu.paused" : "menu.open"));
    }

    // Inventory from the core GUI service; every click is cancelled and the
    // slot's action runs on the main thread while the player is still online.
    private Inventory inventory(Player player, int size, String title,
                                Map<Integer, Consumer<ClickType>> actions) {
        // Cancels every click, including clicks in the player's own inventory rows. Raw slots at
        // or past size are ignored: with size 27, raw slot 30 is the player's inventory.
        return plugin.core().gui()
            .createInventory(plugin.owner, null, player.getUniqueId(), size, title, new GuiCallbacks() {
                @Override
                public void click(InventoryClickEvent event) {
                    event.setCancelled(true);
                    if (event.getRawSlot() < 0 || event.getRawSlot() >= size) return;
                    Consumer<ClickType> action = actions.get(event.getRawSlot());
                    // Reads the click type now, because the action runs one tick later through the
                    // scheduler; it only runs if the player is still online.
                    ClickType click = event.getClick();
                    if (action != null) plugin.getServer().getScheduler().runTask(plugin.owner, () -> {
                        if (player.isOnline()) action.accept(click);
                    });
                }
            });
    }
}
