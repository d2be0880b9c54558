/*
 * Builds the travel panel, where a player reaches homes, warps and spawn and buys gate upgrades.
 * view gathers switches, permissions, destination lists and upgrade offers into a View, and panel
 * combines it with the viewer's stored Browse state (section, filter, page). panel cuts the
 * filtered entries into pages of three and hands them to build, which lays out the tabs, sections
 * and footer buttons. Clicks that change section, filter or page rewrite the browsing map and
 * refresh, so the next panel call reads the new state. Entry buttons call an Actions object:
 * travel and name setting run after the panel closes, while delete, spawn setting and upgrades
 * refresh and report a translated message through result.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** The travel panel: builds the view, the tabs, sections and footer, and the per-entry buttons. */
final class TravelMenu {

    /** Panel id. */
    static final String NAME = "travel";

    /** A travel list row plus what the player may do with it. A home can always be used and removed by
     *  its owner; a warp can be used when the player may use it, and removed only with
     *  {@code vystormportals.warp.manage}. */
    record Entry(String name, boolean travel, boolean delete) {}

    private final PortalsPlugin plugin;
    private final Lang lang;
    /** Per-viewer page/search state. */
    private final Map<UUID, Browse> browsing = new HashMap<>();

    /** The upgrade rows for a player: one offer per track with any levels, carrying the level's effect as
     *  it stands and as it would stand one better, and the XP levels the upgrade costs. Empty — so the
     *  section disappears — when the gates are off or the player may not upgrade. */
    static List<Offer> offers(TravelGates gates, Player player) {
        // A missing gates object or any non-null refusal gives an empty list, and build then
        // leaves out the upgrade tab entirely.
        if (gates == null || gates.upgradeRefusal(player) != null) return List.of();
        GateUpgrades.Rules rules = gates.upgrades().rules();
        List<Offer> out = new ArrayList<>();
        for (GateUpgrades.Track track : GateUpgrades.Track.values()) {
            // The SIZE track is left out whenever doorLook() is true, so it gets neither a button
            // nor a capped line.
            if (track == GateUpgrades.Track.SIZE && gates.doorLook()) continue;
            int level = gates.upgrades().level(player.getUniqueId(), track);
            int max = rules.maxLevel(track);
            // A track whose maximum level is 0 has nothing to buy and produces no row.
            if (max == 0) continue;
            // Example: level 3 with max 3 is capped, so next is null and cost is 0, and build
            // shows muted "-max" text. Level 1 with max 3 offers the value at level 2 for
            // rules.cost(track, 2).
            boolean top = level >= max;
            out.add(new Offer(track, rules.value(track, level),
                    top ? null : rules.value(track, level + 1),
                    top ? 0 : rules.cost(track, level + 1), level, max));
        }
        return out;
    }

    /**
     * Dropping the state makes the next browse call fall back to the default section with an empty
     * filter on page 0.
     */
    void forget(Player player) { browsing.remove(player.getUniqueId()); }

    void browse(Player player, TravelGates.Kind kind, String filter, int page) {
        // The page is stored unchecked; panel clamps it to the pages that actually exist.
        browsing.put(player.getUniqueId(), new Browse(kind, filter, page));
    }

    Browse browse(Player player, View view) {
        Browse current = browsing.get(player.getUniqueId());
        // The stored state is also discarded when its section has since been switched off, for
        // example after a permission is lost. The default is HOME if homes are on, otherwise WARP.
        if (current == null
                || (current.kind() == TravelGates.Kind.HOME ? !view.homesOn() : !view.warpsOn())) {
            return new Browse(view.homesOn() ? TravelGates.Kind.HOME : TravelGates.Kind.WARP, "", 0);
        }
        return current;
    }

    Panel panel(Player player, PortalPanel.Text t) {
        View view = view(player);
        Browse current = browse(player, view);
        List<Entry> filtered = current.matches(view);
        // Example: 7 matches give (7 + 2) / 3 = 3 pages, and a stored page of 5 is clamped to 2.
        // No matches still count as one page, so page 0 remains valid.
        int perPage = 3;
        int pages = Math.max(1, (filtered.size() + perPage - 1) / perPage);
        int page = Math.clamp(current.page(), 0, pages - 1);
        // Typing a filter resets to page 0, because the old page may lie past the end of the
        // smaller match list.
        Ui.Input filter = Ui.input("filter", t.get("qol.filter")).value(current.filter()).maxLength(32)
                .onChange((a, value) -> {
                    browse(player, current.kind(), value, 0);
                    a.refresh();
                    return Result.ok();
                });
        // Page 2 of 7 entries slices subList(6, 7). An empty list on page 0 slices subList(0, 0).
        Panel panel = build(view, t, actions(), current.kind(),
                filtered.subList(page * perPage, Math.min(filtered.size(), (page + 1) * perPage)), filter);
        // The section switch appears only when both sections are on. Its label names the other
        // section, and switching clears both the filter and the page.
        if (view.homesOn() && view.warpsOn()) panel.footer(Ui.button("section")
                .label(t.get(current.kind() == TravelGates.Kind.HOME ? "qol.warps" : "qol.homes"))
                .onClick(a -> {
            browse(player, current.kind() == TravelGates.Kind.HOME
                    ? TravelGates.Kind.WARP : TravelGates.Kind.HOME, "", 0);
            a.refresh();
            return Result.ok();
        }));
        // Previous and next are added only when the target page exists. Page 0 of 3 gets only
        // next, and a single page gets neither.
        for (int step : List.of(-1, 1)) {
            int target = page + step;
            if (target >= 0 && target < pages) panel.footer(Ui.button(step < 0 ? "previous" : "next")
                    .label(t.get(step < 0 ? "menu.previous" : "menu.next")).onClick(a -> {
                // Paging keeps the current section and filter.
                browse(player, current.kind(), current.filter(), target);
                a.refresh();
                return Result.ok();
            }));
        }
        return panel;
    }

    TravelMenu(PortalsPlugin plugin, Lang lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    PortalsPlugin plugin() { return plugin; }

    Lang lang() { return lang; }

    /** Whether the panel is configured on and the player has rights to homes, warps or spawn. */
    boolean access(Player player) {
        // Spawn rights alone open the panel even when gates.enabled() is false, but a non-null
        // gates object is always required. menu.enabled defaults to true when unset.
        TravelGates gates = plugin.travelGates();
        return plugin.isEnabled() && player.isOnline()
                && plugin.getConfig().getBoolean("menu.enabled", true)
                && gates != null && ((gates.enabled() && (homes(player) || warps(player)))
                || spawn(player));
    }

    /** Whether homes are switched on and this player may use them. */
    boolean homes(Player player) {
        return PortalSwitches.on(plugin.getConfig(), "travel-gates.homes.enabled")
                && player.hasPermission("vystormportals.home");
    }

    /** Whether this player may see and use managed warps. */
    boolean warps(Player player) {
        return PortalSwitches.on(plugin.getConfig(), "travel-gates.warps.enabled")
                && player.hasPermission("vystormportals.warp");
    }

    /** Whether spawn is switched on and this player may use it. */
    boolean spawn(Player player) {
        return PortalSwitches.spawn(plugin.getConfig()) && player.hasPermission("vystormportals.spawn");
    }

    /** Whether this player may manage warps. The server switch is checked by {@link #warps(Player)}. */
    boolean manage(Player player) {
        // Manage rights need warp access as well, so the manage permission alone grants nothing.
        return warps(player) && player.hasPermission("vystormportals.warp.manage");
    }

    /** Reads the player's current destinations, spawn rights and upgrade offers into one {@link View}. */
    View view(Player player) {
        TravelGates gates = plugin.travelGates();
        // Homes, warps and manage depend on gates being enabled. Spawn, below, needs only a
        // non-null gates object.
        boolean enabled = gates != null && gates.enabled();
        boolean homesOn = enabled && homes(player);
        boolean warpsOn = enabled && warps(player);
        boolean manage = enabled && manage(player);
        List<Entry> homes = new ArrayList<>();
        List<Entry> warps = new ArrayList<>();
        // A player's own homes are always listed as both usable and deletable.
        if (homesOn) for (String name : gates.points().homes(player.getUniqueId()).keySet()) {
            homes.add(new Entry(name, true, true));
        }
        // A warp is listed if the player may use it or may manage warps. A manager therefore also
        // sees warps they cannot use, with travel false, so only the delete button appears for
        // them.
        if (warpsOn) for (String name : gates.points().warps().keySet()) {
            boolean allowed = gates.mayUseWarp(player, name);
            if (allowed || manage) warps.add(new Entry(name, allowed, manage));
        }
        // The portals footer button needs the menu switch and both permissions.
        boolean portals = PortalSwitches.menu(plugin.getConfig())
                && player.hasPermission("vystormportals.menu") && player.hasPermission("vystormportals.use");
        boolean spawnOn = gates != null && spawn(player);
        boolean setSpawn = spawnOn && player.hasPermission("vystormportals.spawn.set");
        // firstSet is checked only when the player may set spawn; it controls the clear-first
        // button.
        boolean firstSet = setSpawn && gates.firstSpawnSet(player.getWorld());
        // maxHomes is 0 when homes are off.
        return new View(homesOn, homes, homesOn ? gates.maxHomes(player) : 0,
                warpsOn, manage, warps, portals, spawnOn, setSpawn, firstSet,
                offers(gates, player), player.getLevel());
    }

    /** One gate upgrade as the panel shows it: the player's level on its track, what it does at that
     *  level and one better ({@code next} is null at the cap), the XP levels the step costs, and the
     *  track's maximum level. */
    record Offer(GateUpgrades.Track track, String now, String next, int cost, int level, int max) {
    }

    /** What the panel can target, precomputed once. {@code manage} is warp authoring, never warp usage.
     *  {@code upgrades} is the upgrade section, empty when the player may not upgrade; {@code xpLevels}
     *  is the player's current XP level. */
    record View(boolean homesOn, List<Entry> homes, int maxHomes, boolean warpsOn, boolean manage,
                List<Entry> warps, boolean portals, boolean spawnOn, boolean setSpawn,
                boolean firstSet, List<Offer> upgrades, int xpLevels) {

        /**
         * Fills in no upgrade offers and an XP level of 0.
         */
        View(boolean homesOn, List<Entry> homes, int maxHomes, boolean warpsOn, boolean manage,
                List<Entry> warps, boolean portals, boolean spawnOn, boolean setSpawn,
                boolean firstSet) {
            this(homesOn, homes, maxHomes, warpsOn, manage, warps, portals, spawnOn, setSpawn,
                    firstSet, List.of(), 0);
        }

        /**
         * Also defaults firstSet to false.
         */
        View(boolean homesOn, List<Entry> homes, int maxHomes, boolean warpsOn, boolean manage,
                List<Entry> warps, boolean portals, boolean spawnOn, boolean setSpawn) {
            this(homesOn, homes, maxHomes, warpsOn, manage, warps, portals, spawnOn, setSpawn, false);
        }

        /**
         * Also turns off spawn, set-spawn and first-spawn.
         */
        View(boolean homesOn, List<Entry> homes, int maxHomes,
                boolean warpsOn, boolean manage, List<Entry> warps, boolean portals) {
            this(homesOn, homes, maxHomes, warpsOn, manage, warps, portals, false, false, false);
        }
    }

    /** Builds the full panel without sections, paging or a filter field. */
    static Panel build(View view, PortalPanel.Text t, Actions actions) {
        // With no section, visible list or filter, build shows the homes and warps sections
        // together with their full lists, a single destinations tab and no paging buttons.
        return build(view, t, actions, null, null, null);
    }

    private static Panel build(View view, PortalPanel.Text t, Actions actions,
            TravelGates.Kind section, List<Entry> visible, Ui.Input filter) {
        Panel panel = Panel.page(t.get("travel.title")).icon(Ui.item(Material.RED_BED))
                .size(Panel.Size.LARGE);
        Ui.Tabs tabs = Ui.tabs("travel-tabs");
        Ui.Box destinations = Ui.col().gap(4);
        // The filter input sits at the top of the destinations column, above the section list.
        if (filter != null) destinations.child(filter);
        // The tab is labelled "travel.entry" when both sections show, otherwise after the single
        // section being browsed.
        if (view.homesOn() || view.warpsOn()) tabs.tab("destinations", t.get(
                section == null ? "travel.entry"
                : section == TravelGates.Kind.HOME ? "qol.homes" : "qol.warps"), destinations);
        if (view.spawnOn()) {
            Ui.Section spawn = Ui.section(t.get("travel.spawn-section")).list().id("spawn");
            spawn.child(Ui.button("spawn").label(t.get("travel.spawn"))
                    .icon(Ui.item(Material.COMPASS)).tooltip(t.get("travel.spawn-hint"))
                    .onClick(actions::spawn));
            // Setting spawn and setting first spawn share the setSpawn right, and each asks for
            // confirmation first.
            if (view.setSpawn()) spawn.child(Ui.button("set-spawn")
                    .label(t.get("travel.set-spawn")).icon(Ui.item(Material.RESPAWN_ANCHOR))
                    .confirm(t.get("travel.set-spawn-title"), t.get("travel.set-spawn-text"))
                    .onClick(actions::setSpawn));
            if (view.setSpawn()) spawn.child(Ui.button("set-first")
                    .label(t.get("travel.set-first")).icon(Ui.item(Material.OAK_SAPLING))
                    .tooltip(t.get("travel.set-first-hint"))
                    .confirm(t.get("travel.set-first-title"), t.get("travel.set-first-text"))
                    .onClick(actions::setFirstSpawn));
            // Clearing is offered only while a first spawn is set.
            if (view.firstSet()) spawn.child(Ui.button("clear-first")
                    .label(t.get("travel.clear-first")).icon(Ui.item(Material.BARRIER)).danger()
                    .confirm(t.get("travel.clear-first-title"), t.get("travel.clear-first-text"))
                    .onClick(actions::clearFirstSpawn));
            tabs.tab("spawn-tab", t.get("travel.spawn-section"), spawn);
        }

        // A null section shows homes and warps together; a set section hides the other one.
        if (view.homesOn() && section != TravelGates.Kind.WARP) {
            // The header counts all homes and compares them with maxHomes, not just the filtered
            // ones on this page.
            Ui.Section homes = Ui.section(t.get("travel.homes",
                    "count", view.homes().size(), "max", view.maxHomes())).list().id("homes");
            // The name input is always offered to players with homes. Blank input is ignored by
            // actions.set.
            homes.child(Ui.input("set-home", t.get("travel.set-home"))
                    .placeholder(t.get("travel.name-hint")).maxLength(32)
                    .tooltip(t.get("travel.set-home-hint"))
                    .onChange((a, value) -> actions.set(a, TravelGates.Kind.HOME, value)));
            // visible belongs to the section being browsed, which is why the section checks above
            // keep it out of the other section's list.
            if (visible == null ? view.homes().isEmpty() : visible.isEmpty()) homes.child(Ui.text(
                    t.get("travel.no-homes")).style(Ui.TextStyle.MUTED));
            for (Entry entry : visible == null ? view.homes() : visible) {
                entry(homes, t, actions, TravelGates.Kind.HOME, entry);
            }
            destinations.child(homes);
        }

        // Warps follow the same rules as homes, except that the name input below is offered only
        // to managers.
        if (view.warpsOn() && section != TravelGates.Kind.HOME) {
            Ui.Section warps = Ui.section(t.get("travel.warps",
                    "count", view.warps().size())).list().id("warps");
            if (view.manage()) warps.child(Ui.input("set-warp", t.get("travel.set-warp"))
                    .placeholder(t.get("travel.name-hint")).maxLength(32)
                    .tooltip(t.get("travel.set-warp-hint"))
                    .onChange((a, value) -> actions.set(a, TravelGates.Kind.WARP, value)));
            if (visible == null ? view.warps().isEmpty() : visible.isEmpty()) warps.child(Ui.text(
                    t.get("travel.no-warps")).style(Ui.TextStyle.MUTED));
            for (Entry entry : visible == null ? view.warps() : visible) {
                entry(warps, t, actions, TravelGates.Kind.WARP, entry);
            }
            destinations.child(warps);
        }

        // The upgrade tab exists only when offers returned at least one track.
        if (!view.upgrades().isEmpty()) {
            Ui.Section upgrades = Ui.section(t.get("travel.upgrades",
                    "levels", view.xpLevels())).list().id("upgrades");
            for (Offer offer : view.upgrades()) {
                // The track key selects the label text; the "-max" and "-hint" suffixes select the
                // capped line and the tooltip.
                String key = "travel.upgrade-" + offer.track().key;
                if (offer.next() == null) {
                    upgrades.child(Ui.text(t.get(key + "-max", "now", offer.now()))
                            .style(Ui.TextStyle.MUTED));
                    continue;
                }
                // The confirmation repeats the XP level cost before the upgrade runs.
                upgrades.child(Ui.button("upgrade/" + offer.track().key)
                        .label(t.get(key, "now", offer.now(), "next", offer.next(),
                                "cost", offer.cost()))
                        .icon(Ui.item(icon(offer.track())))
                        .tooltip(t.get(key + "-hint"))
                        .confirm(t.get("travel.upgrade-title"),
                                t.get("travel.upgrade-text", "cost", offer.cost()))
                        .onClick(a -> actions.upgrade(a, offer.track())));
            }
            tabs.tab("upgrade-tab", t.get("travel.upgrades-title"), upgrades);
        }
        panel.child(tabs);

        // This button opens the "portals" panel instead of running an action here.
        if (view.portals()) panel.footer(Ui.button("portals").label(t.get("travel.portals"))
                .icon(Ui.item(Material.ENDER_EYE)).navigate("portals", ""));
        // Close shuts the panel and runs nothing afterwards.
        return panel.footer(Ui.button("close").label(t.get("travel.close")).ghost()
                .onClick(a -> { a.closeAndThen(player -> { }); return Result.ok(); }));
    }

    /**
     * The switch expression covers every track with no default, so adding a track fails to compile
     * until it gets an icon here.
     */
    static Material icon(GateUpgrades.Track track) {
        return switch (track) {
            case SIZE -> Material.CRYING_OBSIDIAN;
            case BUILD -> Material.CLOCK;
            case OPEN -> Material.SOUL_LANTERN;
        };
    }

    private static void entry(Ui.Section section, PortalPanel.Text t, Actions actions,
            TravelGates.Kind kind, Entry entry) {
        // part picks the button ids, hint keys and delete dialog keys for the entry's kind.
        String part = kind == TravelGates.Kind.HOME ? "home" : "warp";
        // The travel and delete buttons are added independently, so an entry can show either one
        // or both.
        if (entry.travel()) section.child(Ui.button(id(part, entry.name())).label(entry.name())
                .icon(Ui.item(kind == TravelGates.Kind.HOME ? Material.RED_BED : Material.LODESTONE))
                .tooltip(t.get("travel." + part + "-hint"))
                .onClick(a -> actions.travel(a, kind, entry.name())));
        // The "-delete" suffix keeps the delete button's id different from the travel button's id
        // for the same name.
        if (entry.delete()) section.child(Ui.button(id(part + "-delete", entry.name()))
                .label(t.get("travel.delete", "name", entry.name())).icon(Ui.item(Material.BARRIER))
                .danger()
                .confirm(t.get("travel.delete-" + part + "-title"),
                        t.get("travel.delete-" + part + "-text", "name", entry.name()))
                .onClick(a -> actions.delete(a, kind, entry.name())));
    }

    /** Entry ids come from user-controlled names; a valid name is used directly, while any other name
     *  is replaced by its hash. */
    static String id(String part, String name) { return part + "/" + (
            TravelPoints.validName(name) ? name : "x" + Integer.toHexString(name.hashCode())); }

    /**
     * Each call builds a new Actions object bound to this menu, so its closures read the current
     * plugin state when a click happens.
     */
    Actions actions() {
        return new Actions() {
            @Override public Result travel(PanelAction a, TravelGates.Kind kind, String name) {
                // Travel waits until the panel has closed, then runs for the player.
                a.closeAndThen(player -> TravelMenu.this.travel(player, kind, name));
                return Result.ok();
            }

            @Override public Result set(PanelAction a, TravelGates.Kind kind, String name) {
                // Null or blank input returns ok and leaves the panel open, with nothing saved.
                if (name == null || name.isBlank()) return Result.ok();
                a.closeAndThen(player -> requestSet(player, kind, name));
                return Result.ok();
            }

            @Override public Result delete(PanelAction a, TravelGates.Kind kind, String name) {
                // Deleting stays in the panel: result refreshes it and reports the outcome as a
                // success or an error.
                return result(a, TravelMenu.this.delete(a.player(), kind, name));
            }

            @Override public Result spawn(PanelAction a) {
                // Spawn is handed to the plugin's spawn command once the panel has closed.
                a.closeAndThen(plugin::spawnCommand);
                return Result.ok();
            }

            @Override public Result setSpawn(PanelAction a) {
                TravelGates gates = plugin.travelGates();
                // With no gates object, this and the handlers below answer with the "feature-off"
                // message as an error.
                return result(a, gates == null
                        ? new TravelGates.Msg(false, "feature-off") : gates.setSpawnMsg(a.player()));
            }

            @Override public Result setFirstSpawn(PanelAction a) {
                TravelGates gates = plugin.travelGates();
                return result(a, gates == null
                        ? new TravelGates.Msg(false, "feature-off")
                        : gates.setSpawnMsg(a.player(), SpawnPoints.Kind.FIRST));
            }

            @Override public Result upgrade(PanelAction a, GateUpgrades.Track track) {
                TravelGates gates = plugin.travelGates();
                return result(a, gates == null
                        ? new TravelGates.Msg(false, "feature-off")
                        : gates.upgradeMsg(a.player(), track));
            }

            @Override public Result clearFirstSpawn(PanelAction a) {
                TravelGates gates = plugin.travelGates();
                return result(a, gates == null
                        ? new TravelGates.Msg(false, "feature-off")
                        : gates.clearFirstSpawnMsg(a.player()));
            }
        };
    }

    void travel(Player player, TravelGates.Kind kind, String name) {
        plugin.gates(gates -> {
            // HOME goes to gates.home; any other kind goes to gates.warp.
            if (kind == TravelGates.Kind.HOME) gates.home(player, name);
            else gates.warp(player, name);
        }, player);
    }

    private void requestSet(Player player, TravelGates.Kind kind, String name) {
        // The name is stripped and its spaces turned into hyphens, so "  my base " becomes
        // "my-base". The callback reopens the travel panel.
        plugin.gates(gates -> gates.requestSet(player, kind, name.strip().replace(' ', '-'),
                () -> plugin.openTravel(player)), player);
    }

    TravelGates.Msg delete(Player player, TravelGates.Kind kind, String name) {
        TravelGates gates = plugin.travelGates();
        // The delete methods of gates return the message that result later shows.
        if (gates == null) return new TravelGates.Msg(false, "feature-off");
        return kind == TravelGates.Kind.HOME ? gates.deleteHomeMsg(player, name)
                : gates.deleteWarpMsg(player, name);
    }

    /**
     * Only travel, set and delete must be implemented. The other five default to a plain ok result
     * that does nothing.
     */
    interface Actions {
        Result travel(PanelAction action, TravelGates.Kind kind, String name);
        Result set(PanelAction action, TravelGates.Kind kind, String name);
        Result delete(PanelAction action, TravelGates.Kind kind, String name);
        default Result spawn(PanelAction action) { return Result.ok(); }
        default Result setSpawn(PanelAction action) { return Result.ok(); }
        default Result setFirstSpawn(PanelAction action) { return Result.ok(); }
        default Result clearFirstSpawn(PanelAction action) { return Result.ok(); }
        default Result upgrade(PanelAction action, GateUpgrades.Track track) { return Result.ok(); }
    }

    record Browse(TravelGates.Kind kind, String filter, int page) {
        List<Entry> matches(View view) {
            List<Entry> base = kind == TravelGates.Kind.HOME ? view.homes() : view.warps();
            // Matching is a case-insensitive substring test under Locale.ROOT. An empty filter
            // keeps every entry, and "MIN" keeps both "mine" and "old-mines".
            return base.stream().filter(entry -> entry.name().toLowerCase(Locale.ROOT)
                    .contains(filter.toLowerCase(Locale.ROOT))).toList();
        }
    }

    /** Asks for a home or warp name in a text dialog; when dialogs are unavailable, tells the player
     *  the command to use instead. */
    void prompt(Player player, TravelGates.Kind kind) {
        String part = kind == TravelGates.Kind.HOME ? "home" : "warp";
        try {
            // The open inventory is closed before the text dialog is shown.
            player.closeInventory();
            // Non-blank text requests the name. Blank text or cancelling reopens the travel panel
            // if the player is still online. The last argument is an online check on the player.
            plugin.core().dialogs().prompt(plugin.owner, player, lang.ref("travel.prompt-" + part + "-title"),
                    lang.ref("travel.prompt-" + part), "",
                    text -> { if (!text.isBlank()) requestSet(player, kind, text);
                    else if (player.isOnline()) plugin.openTravel(player); },
                    () -> { if (player.isOnline()) plugin.openTravel(player); }, OfflinePlayer::isOnline);
        } catch (RuntimeException | LinkageError noDialog) {
            // Any runtime or linkage failure while opening the dialog is logged at fine level, and
            // the player is given the command to type instead.
            plugin.getLogger().fine("Text prompt not available: " + noDialog);
            // Example: for a home with short commands on, which is the default, the command reads
            // "/sethome NAME"; with them off it reads "/vportal sethome NAME".
            String command = (plugin.getConfig().getBoolean("travel-gates.short-commands", true)
                    ? "/set" : "/vportal set") + part + " NAME";
            lang.send(player, "travel.prompt-failed", "command", command);
        }
    }

    private Result result(PanelAction action, TravelGates.Msg result) {
        // The panel is refreshed before the message is built, so it shows the state after the
        // change. The message's ok flag decides between a success and an error result.
        action.refresh();
        String text = plugin.sayText(action.player(), result.key(), result.args());
        return result.ok() ? Result.ok(text) : Result.error(text);
    }
}
