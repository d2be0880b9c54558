/*
 * Backs the portal, picker, trust and travel menus with per-player state and turns their button
 * events into plugin commands or setting writes. register installs each panel spec, and each
 * spec's render callback builds a fresh view from the maps keyed by viewer UUID (selection, link
 * target, page numbers, trust target, picker snapshot). The choose, page, change, trust and leave
 * callbacks validate access and ownership, update that state or run a plugin command, and the next
 * render shows the result. forget must be called for a departing player so that neither their own
 * entries nor other viewers' trust targets pointing at them are left behind.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

// Owns the small set of portal menu surfaces.
final class PortalPanels implements PortalPanel.Actions, TrustPanel.Actions {

    private final PortalsPlugin plugin;
    private final Lang lang;
    private final PortalMenu chest;
    private final Panels panels;
    /**
     * Portal id the viewer picked in the main list; overview falls back to the first row on the
     * page when it is absent or not on that page.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Link target id chosen for the selected portal; cleared whenever the selection or a list page
     * changes, because the link list depends on both.
     */
    private final Map<UUID, String> targets = new HashMap<>();
    private final Map<UUID, String> trustSelected = new HashMap<>();
    private final Map<UUID, Integer> pages = new HashMap<>();
    private final Map<UUID, Integer> targetPages = new HashMap<>();
    private final Map<UUID, Integer> trustPages = new HashMap<>();
    /**
     * Maps each viewer to the player whose trust settings they are editing; trustTarget re-checks
     * this on every use.
     */
    private final Map<UUID, UUID> trustTargets = new HashMap<>();
    /**
     * Snapshot of an open picker per viewer; the picker panel's access test requires an entry
     * here, so render can read it.
     */
    private final Map<UUID, Choices> choices = new HashMap<>();

    /**
     * Immutable picker state: title, rows, the page shown and the action the back button runs.
     */
    private record Choices(String title, List<PortalMenu.Choice> rows, int page,
                           Runnable back) {
    }

    private static final String PICKER = "portal-picker";

    PortalPanels(PortalsPlugin plugin, Lang lang, PortalMenu chest) {
        this.plugin = plugin;
        this.lang = lang;
        this.chest = chest;
        panels = plugin.core().gui().panels().of(plugin.owner);
    }

    /**
     * Registers the picker and main panels only when the menu is enabled, the trust panel only
     * when trust and its player menu are on, and the travel panel only when a travel menu exists.
     * Each spec has a chest fallback.
     */
    void register(boolean menuEnabled) {
        if (menuEnabled) {
            panels.register(PICKER, PanelSpec.builder(lang.ref("menu.entry"))
                    .access(p -> access(p) && choices.containsKey(p.getUniqueId()))
                    .render(ctx -> choicePanel(ctx.player()))
                    .dialogFallback(true)
                    .fallback(p -> {
                        // The chest fallback for the picker always starts at page 0 rather than
                        // the stored page.
                        Choices c = choices.get(p.getUniqueId());
                        if (c != null) chest.chestChoices(p, c.title(), c.rows(), 0, c.back());
                    })
                    .build());
        }
        if (menuEnabled) {
            panels.register("portals", PanelSpec.builder(lang.ref("menu.entry"))
                    .access(this::access)
                    .render(ctx -> PortalPanel.panel(text(ctx.player()), overview(ctx.player()),
                            this))
                    .menu(MenuCategory.WORLD, Material.ENDER_EYE, lang.ref("menu.entry-desc"))
                    .dialogFallback(true)
                    .fallback(chest::open)
                    .build());
        }
        if (plugin.trust().enabled() && plugin.trust().playerMenu()) {
            // Access for this panel is the same check render relies on, so a missing or offline
            // target hides it.
            panels.register("portal-access", PanelSpec.builder(lang.ref("panel.trust-title"))
                    .access(p -> trustTarget(p) != null)
                    .render(ctx -> TrustPanel.panel(text(ctx.player()), trustOverview(ctx.player()),
                            this))
                    .dialogFallback(true)
                    .fallback(p -> {
                        Player target = trustTarget(p);
                        if (target != null) TrustMenuEntries.picker(plugin, lang, p, target);
                    })
                    .build());
        }
        TravelMenu travel = plugin.travelMenu();
        if (travel != null) panels.register("travel",
                PanelSpec.builder(lang.ref("travel.entry")).access(travel::access)
                        .render(ctx -> travel.panel(ctx.player(), text(ctx.player())))
                        .menu(MenuCategory.WORLD, Material.RED_BED, lang.ref("travel.entry-desc"))
                        .dialogFallback(true)
                        .fallback(p -> TravelChest.open(travel, p))
                        .build());
    }

    /**
     * Stores a copied snapshot of the rows with the requested page passed through
     * PortalPanel.page, then opens the picker. Returns false at once when menu access is missing,
     * and otherwise true unless the open result is NONE.
     */
    boolean choices(Player player, String title, List<PortalMenu.Choice> rows, int page,
                    Runnable back) {
        if (!access(player)) return false;
        choices.put(player.getUniqueId(),
                new Choices(title, List.copyOf(rows), PortalPanel.page(page, rows.size()), back));
        return panels.open(player, PICKER) != PanelOpenResult.NONE;
    }

    /**
     * Builds one page of picker buttons named choice-0, choice-1 and so on, numbered per page.
     * Previous and next footers appear only for pages that exist: with 3 pages while on page 0,
     * only next is shown.
     */
    private Panel choicePanel(Player player) {
        Choices c = choices.get(player.getUniqueId());
        Panel panel = Panel.page(c.title()).size(Panel.Size.LARGE);
        Ui.Section rows = Ui.section(c.title()).list();
        int i = 0;
        for (PortalMenu.Choice choice : PortalPanel.slice(c.rows(), c.page()))
            rows.child(Ui.button("choice-" + i++).label(choice.label())
                    .icon(Ui.item(choice.icon())).onClick(a -> {
                        // Closes first and runs the row's action afterwards, so any menu the
                        // action opens is not replaced by this close.
                        a.closeAndThen(p -> choice.action().run());
                        return Result.ok();
                    }));
        panel.child(rows);
        for (int step : List.of(-1, 1)) {
            int target = c.page() + step;
            if (target >= 0 && target < PortalPanel.pages(c.rows().size()))
                panel.footer(Ui.button(step < 0 ? "previous" : "next")
                        .label(lang.plain(player, step < 0 ? "menu.previous" : "menu.next"))
                        .onClick(a -> {
                            // Paging replaces the whole record with a new page number and
                            // refreshes, which calls choicePanel again with the new state.
                            choices.put(player.getUniqueId(),
                                    new Choices(c.title(), c.rows(), target, c.back()));
                            a.refresh();
                            return Result.ok();
                        }));
        }
        return panel.footer(Ui.button("back").label(lang.plain(player, "menu.back"))
                .onClick(a -> {
                    a.closeAndThen(p -> c.back().run());
                    return Result.ok();
                }));
    }

    @Override
    public String zone() {
        return plugin.zone().toString();
    }

    boolean open(Player player) {
        return panels.open(player, "portals") != PanelOpenResult.NONE;
    }

    boolean openTravel(Player player) {
        return plugin.travelMenu() != null && panels.open(player, "travel") != PanelOpenResult.NONE;
    }

    /**
     * Resets the trust selection and page so state from a previously edited target does not carry
     * over.
     */
    boolean openTrust(Player viewer, Player target) {
        trustTargets.put(viewer.getUniqueId(), target.getUniqueId());
        trustSelected.remove(viewer.getUniqueId());
        trustPages.remove(viewer.getUniqueId());
        return panels.open(viewer, "portal-access") != PanelOpenResult.NONE;
    }

    /**
     * Clears every entry for this player and also drops any viewer whose trust target is this
     * player.
     */
    void forget(UUID id) {
        choices.remove(id);
        selected.remove(id);
        targets.remove(id);
        pages.remove(id);
        targetPages.remove(id);
        trustSelected.remove(id);
        trustPages.remove(id);
        trustTargets.remove(id);
        trustTargets.entrySet().removeIf(e -> e.getValue().equals(id));
    }

    void close() {
        plugin.core().gui().panels().release(plugin.owner);
    }

    private PortalPanel.Text text(Player player) {
        return (key, args) -> lang.plain(player, key, args);
    }

    private Result denied(Player player) {
        return Result.error(lang.plain(player, "denied"));
    }

    /**
     * Menu access needs the plugin enabled, the player online, the menu switch on, and both the
     * use and menu permissions.
     */
    boolean access(Player player) {
        return plugin.isEnabled() && player.isOnline() && PortalSwitches.menu(plugin.getConfig())
                && player.hasPermission("vystormportals.use")
                && player.hasPermission("vystormportals.menu");
    }

    /**
     * Portals the player may see, in the order PortalMenu.ordered gives for this viewer.
     */
    private List<Portal> visible(Player p) {
        return PortalMenu.ordered(plugin.portals().values(), p.getUniqueId(),
                portal -> plugin.allowed(p, portal));
    }

    /**
     * Candidate link targets for portal id: every portal except itself that the player can edit.
     */
    private List<Portal> linkTargets(Player p, String id) {
        return PortalMenu.ordered(plugin.portals().values(), p.getUniqueId(),
                portal -> !portal.id().equals(id) && plugin.canEdit(p, portal));
    }

    /**
     * Uses the loaded world's name, or the world identifier as text when getWorld returns null.
     * The style is included only when styles exist and the designer switch is on, and the hours
     * entry is null when hours are unavailable.
     */
    private PortalPanel.Row row(Player player, Portal portal) {
        World world = plugin.getServer().getWorld(portal.frame().world());
        return new PortalPanel.Row(portal,
                world == null ? portal.frame().world().toString() : world.getName(),
                plugin.playerName(portal.owner()), plugin.canEdit(player, portal),
                plugin.styles() != null && PortalSwitches.designer(plugin.getConfig())
                        ? plugin.styles().of(portal.id()) : null,
                plugin.hours() == null ? null
                        : plugin.hours().of(portal.id()).orElse(null));
    }

    /**
     * The stored page is first normalised with the visible count, then sliced. The chosen row is
     * the stored selection if it is on this page, else the first row, else null. Link rows are
     * built only for an editable choice, and the target is picked the same way from the link page.
     */
    PortalPanel.Overview overview(Player player) {
        UUID viewer = player.getUniqueId();
        List<Portal> all = visible(player);
        int page = PortalPanel.page(pages.getOrDefault(viewer, 0), all.size());
        List<PortalPanel.Row> rows = PortalPanel.slice(all, page).stream()
                .map(p -> row(player, p)).toList();
        PortalPanel.Row chosen = rows.stream()
                .filter(r -> r.portal().id().equals(selected.get(viewer))).findFirst()
                .orElse(rows.isEmpty() ? null : rows.getFirst());
        List<Portal> links = chosen != null && chosen.editable()
                ? linkTargets(player, chosen.portal().id()) : List.of();
        int linkPage = PortalPanel.page(targetPages.getOrDefault(viewer, 0), links.size());
        List<PortalPanel.Row> linkRows = PortalPanel.slice(links, linkPage).stream()
                .map(p -> row(player, p)).toList();
        String target = linkRows.stream().map(r -> r.portal().id())
                .filter(id -> id.equals(targets.get(viewer))).findFirst()
                .orElse(linkRows.isEmpty() ? null : linkRows.getFirst().portal().id());
        TravelMenu travel = plugin.travelMenu();
        // Create rights mean the create or the admin permission. The door flag also needs the
        // doors switch.
        return new PortalPanel.Overview(rows, chosen, page, PortalPanel.pages(all.size()),
                player.hasPermission("vystormportals.create")
                        || player.hasPermission("vystormportals.admin"), linkRows, target,
                linkPage, PortalPanel.pages(links.size()),
                travel != null && travel.access(player),
                PortalSwitches.doors(plugin.getConfig())
                        && (player.hasPermission("vystormportals.create")
                        || player.hasPermission("vystormportals.admin")));
    }

    @Override
    public boolean visible(String feature) {
        return switch (feature) {
            case "hours" -> PortalSwitches.on(plugin.getConfig(), "opening-hours.enabled");
            case "maintenance" -> PortalSwitches.maintenance(plugin.getConfig());
            case "trust" -> plugin.trust().enabled();
            case "trips" -> plugin.trips() != null
                    && PortalSwitches.on(plugin.getConfig(), "trips.enabled");
            default -> false;
        };
    }

    /**
     * Applies one selection or paging event from the main panel. Target choices are checked
     * against the link list of the selection the panel currently shows, so a target id is only
     * accepted when it is an editable portal other than the selection.
     */
    @Override
    public Result choose(Player player, String scope, String value) {
        if (!access(player)) return denied(player);
        UUID viewer = player.getUniqueId();
        switch (scope) {
            case "portal" -> {
                Portal p = plugin.portals().get(value);
                if (p == null || !plugin.allowed(player, p)) return denied(player);
                // A new selection invalidates the link target and its page, since the link list
                // depends on the selected portal.
                selected.put(viewer, value);
                targets.remove(viewer);
                targetPages.remove(viewer);
            }
            case "page" -> {
                // Changing the main page clears the selection so that overview falls back to the
                // new page's first row.
                pages.put(viewer, PortalPanel.page(Integer.parseInt(value), visible(player).size()));
                selected.remove(viewer);
                targets.remove(viewer);
                targetPages.remove(viewer);
            }
            case "target", "target-page" -> {
                PortalPanel.Row current = overview(player).selected();
                if (current == null || !current.editable()) return denied(player);
                List<Portal> choices = linkTargets(player, current.portal().id());
                if (scope.equals("target")) {
                    if (choices.stream().noneMatch(p -> p.id().equals(value)))
                        return denied(player);
                    targets.put(viewer, value);
                } else {
                    targetPages.put(viewer,
                            PortalPanel.page(Integer.parseInt(value), choices.size()));
                    targets.remove(viewer);
                }
            }
            default -> {
                return denied(player);
            }
        }
        return Result.ok();
    }

    /**
     * Applies a setting after checking access, the portal's existence, visibility and edit rights.
     * Most settings become plugin commands; style and hours are written directly. Invalid input
     * thrown as IllegalArgumentException becomes a denial, and a failed save is logged and
     * reported as failed.
     */
    @Override
    public Result change(Player player, String id, String setting, Object value) {
        Portal p = plugin.portals().get(id);
        if (!access(player) || p == null || !plugin.allowed(player, p)
                || !plugin.canEdit(player, p)) return denied(player);
        try {
            switch (setting) {
                case "rename" -> {
                    return command(player, "rename", id, value.toString().strip());
                }
                case "warmup" -> {
                    // Warmup must be a whole number from 0 to 200, so 40.0 becomes "40" while 40.5
                    // or 201 is denied.
                    int ticks = integer(value, 0, 200);
                    return command(player, "warmup", id, Integer.toString(ticks));
                }
                case "access" -> {
                    return command(player, "access", id,
                            Boolean.TRUE.equals(value) ? "public" : "private");
                }
                case "paused" -> {
                    // true pauses the portal; any other value resumes it.
                    return command(player, Boolean.TRUE.equals(value) ? "pause" : "resume", id);
                }
                case "delete", "unlink" -> {
                    return command(player, setting, id);
                }
                case "link" -> {
                    Portal target = plugin.portals().get(value.toString());
                    if (target == null || id.equals(target.id()) || !plugin.canEdit(player, target))
                        return denied(player);
                    return command(player, "link", id, target.id());
                }
                // The value is checked against the list for this setting before the designer and
                // manual-portal switches are checked. Only the changed field of the stored style
                // is replaced.
                case "particle", "sound", "arrival" -> {
                    if (plugin.styles() == null) return denied(player);
                    PortalStyles.Style s = plugin.styles().of(id);
                    String choice = value.toString();
                    List<String> choices = setting.equals("particle") ? PortalStyles.PARTICLES
                            : setting.equals("sound") ? PortalStyles.SOUNDS : PortalStyles.ARRIVALS;
                    if (!choices.contains(choice)) return denied(player);
                    if (!PortalSwitches.on(plugin.getConfig(), "designer.enabled"))
                        return Result.error(lang.plain(player, "feature-off"));
                    if (!PortalSwitches.manual(plugin.getConfig()))
                        return Result.error(lang.plain(player, "feature-needs", "0",
                                lang.plain(player,
                                        PortalSwitches.labelKey("manual-portals.enabled")), "1",
                                "manual-portals.enabled"));
                    plugin.styles().set(id, new PortalStyles.Style(
                            setting.equals("particle") ? choice : s.particle(),
                            setting.equals("sound") ? choice : s.sound(),
                            setting.equals("arrival") ? choice : s.arrival()));
                }
                default -> {
                    if (plugin.hours() == null || !visible("hours")) return denied(player);
                    PortalHours.Schedule s =
                            plugin.hours().of(id).orElse(PortalHours.Schedule.DEFAULT);
                    // "always" set to true passes a null schedule to hours().set, and false keeps
                    // the current schedule.
                    if (setting.equals("always"))
                        s = Boolean.TRUE.equals(value) ? null : s;
                    else if (setting.equals("time-open"))
                        s = s.open(minute(value));
                    else if (setting.equals("time-close"))
                        s = s.close(minute(value));
                    else if (setting.matches("day-[0-6]")) {
                        // Each weekday is one bit: day-3 gives bit 8, so true sets it with OR and
                        // false clears it with AND NOT.
                        int bit = 1 << Integer.parseInt(setting.substring(4));
                        s = new PortalHours.Schedule(Boolean.TRUE.equals(value) ? s.days() | bit
                                : s.days() & ~bit, s.open(), s.close());
                    } else return denied(player);
                    plugin.hours().set(id, s);
                }
            }
            return Result.ok();
        } catch (IOException failure) {
            plugin.getLogger().warning("Panel settings not saved: " + failure);
            return Result.error(lang.plain(player, "failed"));
        } catch (IllegalArgumentException invalid) {
            return denied(player);
        }
    }

    /**
     * Runs a plugin command and counts it as successful only when portals() returns a different
     * map object afterwards. If the same map instance comes back, a change-failed error is
     * reported.
     */
    private Result command(Player player, String... args) {
        Map<String, Portal> before = plugin.portals();
        plugin.run(player, args);
        return plugin.portals() != before ? Result.ok()
                : Result.error(lang.plain(player, "panel.change-failed"));
    }

    /**
     * Text must be a 24-hour HH:mm clock: "23:59" passes and "24:00" throws. Numbers must be whole
     * minutes from 0 to 1439.
     */
    private static int minute(Object value) {
        if (value instanceof String text) {
            if (!text.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))
                throw new IllegalArgumentException("HH:mm");
            return PortalHours.parseClock(text, -1);
        }
        return integer(value, 0, 1439);
    }

    /**
     * Rejects non-numbers, NaN, infinities, values with a fractional part and values outside
     * min..max, so the int conversion is exact.
     */
    private static int integer(Object value, int min, int max) {
        if (!(value instanceof Number n) || !Double.isFinite(n.doubleValue())
                || n.doubleValue() != Math.rint(n.doubleValue()) || n.doubleValue() < min
                || n.doubleValue() > max) throw new IllegalArgumentException();
        return n.intValue();
    }

    /**
     * Handles buttons that leave the panel. hub, trips, door and create need no portal id; the
     * other actions first require a visible portal.
     */
    @Override
    public void leave(Player player, String id, String action) {
        if (!access(player)) return;
        if (action.equals("hub")) {
            player.performCommand("vmenu");
            return;
        }
        if (action.equals("trips")) {
            chest.trips(player);
            return;
        }
        if (action.equals("door")) {
            plugin.run(player, "door");
            return;
        }
        if (action.equals("create")) {
            if (player.hasPermission("vystormportals.create")
                    || player.hasPermission("vystormportals.admin"))
                chest.create(player);
            return;
        }
        Portal p = plugin.portals().get(id);
        if (p == null || !plugin.allowed(player, p)) return;
        if (action.equals("trusted")) chest.trusted(player, id, 0);
        if (action.equals("delete")) plugin.run(player, "delete", id);
        // The text after "link/" is the target id, so "link/north" links to north.
        if (action.startsWith("link/")) plugin.run(player, "link", id, action.substring(5));
        if (action.equals("locate")) chest.locate(player, p);
        // Preview additionally needs edit rights and a style store.
        if (action.equals("preview") && plugin.canEdit(player, p) && plugin.styles() != null)
            chest.preview(player, p, plugin.styles().of(id));
    }

    /**
     * Returns the stored target only while the plugin is enabled, both players are online, the
     * trust player menu is on, and TrustMenuEntries allows the viewer to see the target. Otherwise
     * it returns null, which both hides the panel and makes each trust callback deny.
     */
    private Player trustTarget(Player player) {
        UUID id = trustTargets.get(player.getUniqueId());
        Player target = id == null ? null : plugin.getServer().getPlayer(id);
        return plugin.isEnabled() && player.isOnline() && plugin.trust().playerMenu()
                && target != null && target.isOnline()
                && TrustMenuEntries.visible(plugin, player, target) ? target : null;
    }

    /**
     * Only portals owned by the player, sorted by id, so trust pages stay in a stable order.
     */
    private List<Portal> owned(Player player) {
        return plugin.portals().values().stream()
                .filter(p -> p.owner().equals(player.getUniqueId()))
                .sorted(Comparator.comparing(Portal::id)).toList();
    }

    TrustPanel.Overview trustOverview(Player viewer) {
        Player target = trustTarget(viewer);
        // Without a valid target this returns a blank single-page overview rather than null.
        if (target == null) return new TrustPanel.Overview("", List.of(), null, 0, 1);
        List<Portal> all = owned(viewer);
        UUID id = viewer.getUniqueId();
        int page = PortalPanel.page(trustPages.getOrDefault(id, 0), all.size());
        List<TrustPanel.Row> rows = PortalPanel.slice(all, page).stream()
                .map(p -> new TrustPanel.Row(p.id(), p.trusted().contains(target.getUniqueId()),
                        p.publicAccess()))
                .toList();
        TrustPanel.Row chosen = rows.stream().filter(r -> r.id().equals(trustSelected.get(id)))
                .findFirst().orElse(rows.isEmpty() ? null : rows.getFirst());
        return new TrustPanel.Overview(target.getName(), rows, chosen, page,
                PortalPanel.pages(all.size()));
    }

    /**
     * Selection is limited to portals the viewer owns.
     */
    @Override
    public Result choose(Player player, String id) {
        if (trustTarget(player) == null || owned(player).stream()
                .noneMatch(p -> p.id().equals(id)))
            return denied(player);
        trustSelected.put(player.getUniqueId(), id);
        return Result.ok();
    }

    @Override
    public Result page(Player player, int page) {
        if (trustTarget(player) == null) return denied(player);
        // A new page clears the selection so the first row of the new page is shown as chosen.
        trustPages.put(player.getUniqueId(), PortalPanel.page(page, owned(player).size()));
        trustSelected.remove(player.getUniqueId());
        return Result.ok();
    }

    /**
     * Requires a valid target, and the viewer must both own and be able to edit the portal. When
     * the target's trust on this portal already equals value, it succeeds without running a
     * command. Otherwise it runs trust or untrust and re-reads the portal to confirm the change
     * took effect.
     */
    @Override
    public Result trust(Player player, String id, boolean value) {
        Player target = trustTarget(player);
        Portal p = plugin.portals().get(id);
        if (target == null || p == null || !p.owner().equals(player.getUniqueId())
                || !plugin.canEdit(player, p))
            return denied(player);
        if (p.trusted().contains(target.getUniqueId()) == value) return Result.ok();
        plugin.run(player, value ? "trust" : "untrust", id, target.getName());
        Portal updated = plugin.portals().get(id);
        return updated != null && updated.trusted().contains(target.getUniqueId()) == value
                ? Result.ok() : Result.error(lang.plain(player, "panel.change-failed"));
    }
}
