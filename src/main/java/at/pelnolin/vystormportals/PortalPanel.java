/*
 * Builds the shared portal management panel from one immutable Overview snapshot and wires each
 * control to an Actions callback. panel lays out a paged portal list beside a detail area and adds
 * footer buttons; detail adds tabs for the selected row. Controls that change state call choose or
 * change and pass the Result through refresh, which redraws only on success. Controls that need
 * the inventory closed use closeAndThen and hand off to leave with an action string. page, pages
 * and slice share PAGE_SIZE, so callers can cut lists the same way the page count is shown.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.time.ZoneId;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Renders the shared {@code portals} management panel.
 *
 * <p>The panel lists portals page by page and shows detail tabs for the
 * selected portal. Every callback reports its result and refreshes the panel
 * only when the change succeeded.</p>
 */
final class PortalPanel {
    /** Stable identifier used by opening, refreshing and routing actions. */
    static final String NAME = "portals";
    /** Portals shown in a list page. */
    static final int PAGE_SIZE = 9;

    /** Translation lookup used by the renderer. */
    @FunctionalInterface
    interface Text {
        /**
         * Format the exact language key and placeholders requested by the
         * renderer.
         */
        String get(String key, Object... args);
    }

    /** Rendering-time view of one portal and the controls it supports. */
    record Row(Portal portal, String world, String owner, boolean editable,
               PortalStyles.Style style, PortalHours.Schedule hours) {
    }

    /** Complete input snapshot consumed while rendering one panel page. */
    record Overview(List<Row> rows, Row selected, int page, int pages,
                    boolean create, List<Row> targets, String target,
                    int targetPage, int targetPages, boolean travel,
                    boolean doors) {
        /**
         * Shorter form for callers without a door control; doors is set to false.
         */
        Overview(final List<Row> rows, final Row selected, final int page, final int pages,
                 final boolean create, final List<Row> targets, final String target,
                 final int targetPage, final int targetPages,
                 final boolean travel) {
            this(rows, selected, page, pages, create, targets, target, targetPage,
                targetPages, travel, false);
        }

        /**
         * Shortest form; both the travel and door footer buttons are hidden.
         */
        Overview(final List<Row> rows, final Row selected, final int page, final int pages,
                 final boolean create, final List<Row> targets, final String target,
                 final int targetPage, final int targetPages) {
            this(rows, selected, page, pages, create, targets, target, targetPage,
                targetPages, false, false);
        }
    }

    /** Callback surface bound to command state and queued actions. */
    interface Actions {
        /** Time zone shown next to the clock inputs. */
        default String zone() {
            // Falls back to the JVM default zone, so the clock hint matches the server's local
            // time unless an implementation overrides it.
            return ZoneId.systemDefault().toString();
        }

        /**
         * Whether an optional control is shown.
         *
         * <p>Defaults to showing every control.</p>
         */
        default boolean visible(final String feature) {
            // Implementations override this to hide the trips, maintenance, trust or hours
            // controls by feature name.
            return true;
        }

        /** Apply a selection or page change. */
        Result choose(Player player, String scope, String value);

        /** Apply one setting change to a portal. */
        Result change(Player player, String id, String setting, Object value);

        /** Continue with a follow-up action after the panel has closed. */
        void leave(Player player, String id, String action);
    }

    /** Clamp a page number to a non-empty zero-based range. */
    static int page(final int wanted, final int total) {
        // pages(total) is at least 1, so the upper bound is never below zero as Math.clamp
        // requires. For example, 20 portals give 3 pages, so wanted 5 becomes 2 and wanted -1
        // becomes 0.
        return Math.clamp(wanted, 0, pages(total) - 1);
    }

    static int pages(final int total) {
        // Ceiling division with a floor of one page: 0 rows give 1, 9 give 1 and 10 give 2. An
        // empty list therefore still shows as page 1 of 1.
        return Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** Return the rows of one clamped page. */
    static <T> List<T> slice(final List<T> rows, final int page) {
        // The start index comes from the clamped page, so an out-of-range request yields the last
        // page. For 20 rows and page 7: the page clamps to 2, start is 18 and the result is
        // subList(18, 20). An empty list gives subList(0, 0). The result is a subList view of the
        // caller's list.
        final int start = page(page, rows.size()) * PAGE_SIZE;
        return rows.subList(start, Math.min(rows.size(), start + PAGE_SIZE));
    }

    /** Build the portal list panel with a detail area for the selection. */
    static Panel panel(final Text t, final Overview o, final Actions a) {
        // Items are keyed and titled by portal id. Selecting one sends scope "portal" with that id
        // to choose, and the panel redraws only if choose succeeds.
        final Ui.ListView rows = (Ui.ListView) Ui.list("portals")
            .empty(t.get("menu.empty"))
            .items(o.rows(), row -> Ui.listItem(row.portal().id(), row.portal().id())
                .icon(Ui.item(icon(row.portal())))
                .subtitle(row.world())
                .right(t.get(row.portal().paused() ? "menu.paused" : "menu.open")))
            .selected(o.selected() == null ? null : o.selected().portal().id())
            .onSelect((action, id) -> refresh(action, a.choose(action.player(), "portal", (String) id)))
            .grow(2);
        // The detail column grows 3 against the browser's 2, giving the selection the wider share
        // of the row.
        final Ui.Box detail = (Ui.Box) Ui.col().grow(3);
        if (o.selected() != null) {
            detail.child(detail(t, o, a));
        } else {
            detail.child(Ui.text(t.get("menu.empty")));
        }
        // Pages are zero-based internally, so the subtitle adds one to the current page for
        // display.
        final Panel panel = Panel.page(t.get("menu.entry"))
            .subtitle(t.get("menu.title", "page", o.page() + 1, "pages", o.pages()))
            .icon(Ui.item(Material.ENDER_EYE))
            .size(Panel.Size.LARGE);
        // The browser column stacks the list above the hub and trips buttons.
        final Ui.Box browser = (Ui.Box) ((Ui.Box) Ui.col().gap(6).grow(2)).child(rows);
        browser.child(Ui.button("open-hub").label(t.get("qol.hub"))
            .onClick(action -> {
                // Hub and the other hand-offs run only after the panel has closed. They pass an
                // empty id because they are not tied to a portal.
                action.closeAndThen(closed -> a.leave(closed, "", "hub"));
                return Result.ok();
            }));
        // The trips button is added only when Actions.visible("trips") is true.
        if (a.visible("trips")) {
            browser.child(Ui.button("open-trips").label(t.get("qol.trips"))
                .onClick(action -> {
                    action.closeAndThen(closed -> a.leave(closed, "", "trips"));
                    return Result.ok();
                }));
        }
        panel.child(Ui.row().gap(8).children(browser, detail));
        // Previous appears only past the first page. Next appears only while page + 1 < pages, so
        // a single page (0 of 1) shows neither button.
        if (o.page() > 0) {
            panel.footer(pageButton(t, a, "previous", "page", o.page() - 1));
        }
        if (o.page() + 1 < o.pages()) {
            panel.footer(pageButton(t, a, "next", "page", o.page() + 1));
        }
        // Create is offered only when the snapshot allows it, and hands off as action "create"
        // after closing.
        if (o.create()) {
            panel.footer(Ui.button("create").label(t.get("menu.create"))
                .icon(Ui.item(Material.NETHER_STAR))
                .primary()
                .onClick(action -> {
                    action.closeAndThen(closed -> a.leave(closed, "", "create"));
                    return Result.ok();
                }));
        }
        // The door button is shown only when the snapshot's doors flag is set.
        if (o.doors()) {
            panel.footer(((Ui.Button) Ui.button("door").label(t.get("menu.door"))
                .icon(Ui.item(Material.OAK_DOOR))
                .tooltip(t.get("menu.door-hint")))
                .onClick(action -> {
                    action.closeAndThen(closed -> a.leave(closed, "", "door"));
                    return Result.ok();
                }));
        }
        // Travel switches to the panel named "travel" instead of closing and calling leave.
        if (o.travel()) {
            panel.footer(Ui.button("travel").label(t.get("travel.entry"))
                .icon(Ui.item(Material.RED_BED))
                .navigate("travel", ""));
        }
        // Close is always the last footer button. Its continuation is empty because closing is the
        // whole effect.
        return panel.footer(Ui.button("close").label(t.get("menu.close"))
            .ghost()
            .onClick(action -> {
                action.closeAndThen(closed -> {
                    /* Nothing to continue with after closing. */
                });
                return Result.ok();
            }));
    }

    /** Build selected-portal tabs with a dedicated link selector. */
    private static Ui.Tabs detail(final Text t, final Overview o, final Actions a) {
        // Only called with a non-null selection; panel checks this before building the detail
        // area.
        final Row row = o.selected();
        final Portal portal = row.portal();
        final String id = portal.id();
        // Only entries 2, 3 and 6 are read, for the position, size and link rows. Their meaning
        // depends on the order PortalsPlugin.info returns them in.
        final Object[] info = PortalsPlugin.info(portal, row.world(), row.owner());
        final Ui.Box details = (Ui.Box) Ui.col().gap(6)
            .children(Ui.heading(id),
                Ui.badge(t.get(portal.paused() ? "menu.paused" : "menu.open")),
                ((Ui.Kv) Ui.kv().id("details"))
                    .row(t.get("panel.world"), row.world())
                    .row(t.get("panel.position"), info[2])
                    .row(t.get("panel.size"), info[3])
                    .row(t.get("panel.owner"), row.owner())
                    .row(t.get("menu.link"), info[6])
                    .row(t.get("panel.access"), t.get(portal.publicAccess()
                        ? "menu.public" : "menu.private")),
                Ui.button("locate").label(t.get("menu.locate"))
                    .icon(Ui.item(Material.COMPASS))
                    .onClick(action -> {
                        action.closeAndThen(closed -> a.leave(closed, id, "locate"));
                        return Result.ok();
                    }));
        final Ui.Tabs tabs = Ui.tabs("portal-tabs")
            .tab("details", t.get("panel.details"), details);
        // Rows the viewer cannot edit get only the read-only details tab; every later tab is
        // editable-only.
        if (!row.editable()) {
            return tabs;
        }
        // These settings are appended to the details tab (see below), not the edit tab. Each
        // toggle change goes through change with setting names "access" or "paused".
        final Ui.Section settings = (Ui.Section) ((Ui.Section) Ui.section(t.get("panel.setting.title"))
            .list()
            .id("settings"))
            .child(Ui.toggle("public", t.get("panel.setting.public"))
                .description(t.get("panel.setting.public-desc"))
                .value(portal.publicAccess())
                .onChange((action, value) -> refresh(action,
                    a.change(action.player(), id, "access", (Boolean) value))));
        if (a.visible("maintenance")) {
            settings.child(Ui.toggle("paused", t.get("panel.setting.paused"))
                .description(t.get("panel.setting.paused-desc"))
                .value(portal.paused())
                .onChange((action, value) -> refresh(action,
                    a.change(action.player(), id, "paused", (Boolean) value))));
        }
        // The warmup slider runs 0 to 200 in steps of 10 and shows no decimals. The framework
        // delivers the value as a Double, which is passed on unconverted.
        settings.child(((Ui.NumberField) Ui.number("warmup", t.get("panel.setting.warmup"))
            .tooltip(t.get("panel.setting.warmup-desc")))
            .range(0, 200, 10)
            .value(portal.warmupTicks())
            .decimals(0)
            .onChange((action, value) -> refresh(action,
                a.change(action.player(), id, "warmup", (Double) value))));
        details.child(settings);
        // Rename sends each input change as setting "rename", with at most 40 characters.
        final Ui.Box edit = (Ui.Box) Ui.col().gap(6)
            .child(Ui.input("rename", t.get("qol.rename"))
                .maxLength(40)
                .onChange((action, value) -> refresh(action,
                    a.change(action.player(), id, "rename", (String) value))));
        if (a.visible("trust")) {
            edit.child(Ui.button("trusted").label(t.get("qol.trusted"))
                .onClick(action -> {
                    action.closeAndThen(closed -> a.leave(closed, id, "trusted"));
                    return Result.ok();
                }));
        }
        edit.child(Ui.button("delete").label(t.get("menu.delete"))
            .icon(Ui.item(Material.LAVA_BUCKET))
            .danger()
            .onClick(action -> {
                action.closeAndThen(closed -> a.leave(closed, id, "delete"));
                return Result.ok();
            }));
        tabs.tab("edit", t.get("panel.setting.title"), edit);
        // Choosing a destination only records it through choose with scope "target"; linking
        // happens later through the link button.
        final Ui.Box links = (Ui.Box) Ui.col().gap(6)
            .child(Ui.list("targets").empty(t.get("menu.empty"))
                .items(o.targets(), target -> Ui.listItem(target.portal().id(), target.portal().id())
                    .icon(Ui.item(icon(target.portal())))
                    .subtitle(target.world()))
                .selected(o.target())
                .onSelect((action, destination) -> refresh(action,
                    a.choose(action.player(), "target", (String) destination))));
        // The target list pages on its own, with scope "target-page" and the same first and last
        // page rules as the main list.
        final Ui.Box targetPages = Ui.row().gap(6);
        if (o.targetPage() > 0) {
            targetPages.child(pageButton(t, a, "previous", "target-page",
                o.targetPage() - 1));
        }
        if (o.targetPage() + 1 < o.targetPages()) {
            targetPages.child(pageButton(t, a, "next", "target-page",
                o.targetPage() + 1));
        }
        links.children(Ui.text(t.get("menu.link-title", "page", o.targetPage() + 1,
                "pages", o.targetPages())),
            targetPages);
        // The link button appears only after a destination is picked. It hands off "link/" plus
        // the destination id after closing.
        if (o.target() != null) {
            links.child(Ui.button("link").label(t.get("menu.link"))
                .icon(Ui.item(Material.LEAD))
                .primary()
                .onClick(action -> {
                    action.closeAndThen(closed -> a.leave(closed, id, "link/" + o.target()));
                    return Result.ok();
                }));
        }
        // Unlink depends on the portal's stored target rather than the pending selection. It asks
        // for confirmation and applies in place through change, without closing.
        if (portal.target() != null) {
            links.child(Ui.button("unlink").label(t.get("menu.unlink"))
                .icon(Ui.item(Material.SHEARS))
                .confirm(t.get("menu.unlink"), t.get("panel.unlink-confirm", "name", id))
                .onClick(action -> refresh(action,
                    a.change(action.player(), id, "unlink", ""))));
        }
        tabs.tab("links", t.get("menu.link"), links);
        // The style tab is built only when the row carries a style.
        if (row.style() != null) {
            final PortalStyles.Style style = row.style();
            tabs.tab("style", t.get("menu.style"), Ui.col().gap(6)
                .children(((Ui.Section) Ui.section(t.get("panel.setting.style"))
                    .list()
                    .id("style-settings"))
                    .children(
                        style(t, a, id, "particle", style.particle(), PortalStyles.PARTICLES),
                        style(t, a, id, "sound", style.sound(), PortalStyles.SOUNDS),
                        style(t, a, id, "arrival", style.arrival(), PortalStyles.ARRIVALS)),
                    Ui.button("preview").label(t.get("style.preview"))
                        .icon(Ui.item(Material.SPYGLASS))
                        .onClick(action -> {
                            action.closeAndThen(closed -> a.leave(closed, id, "preview"));
                            return Result.ok();
                        })));
        }
        // Without the hours feature the tabs end here.
        if (!a.visible("hours")) {
            return tabs;
        }
        final PortalHours.Schedule hours = row.hours() == null
            ? PortalHours.Schedule.DEFAULT : row.hours();
        // The "always" toggle is on exactly when the row has no schedule, and its change is sent
        // as setting "always".
        final Ui.Section schedule = (Ui.Section) ((Ui.Section) Ui.section(t.get("hours.menu"))
            .list()
            .id("hours-settings"))
            .child(Ui.toggle("always", t.get("hours.always"))
                .description(t.get("panel.setting.always-desc"))
                .value(row.hours() == null)
                .onChange((action, value) -> refresh(action,
                    a.change(action.player(), id, "always", (Boolean) value))));
        // Day toggles and open and close times are shown only when a schedule exists.
        if (row.hours() != null) {
            for (int day = 0; day < 7; ++day) {
                // Effectively final copy of the day for the callback.
                final int selected = day;
                // Day i reads bit i of the days mask and uses translation key day-(i + 1). With
                // days = 5 (binary 101), day 0 and day 2 are on. Changes go out as "day-0" to
                // "day-6".
                schedule.child(Ui.toggle("day-" + day, t.get("panel.setting.day-" + (day + 1)))
                    .description(t.get("panel.setting.day-desc"))
                    .value((hours.days() & (1 << day)) != 0)
                    .onChange((action, value) -> refresh(action,
                        a.change(action.player(), id, "day-" + selected, (Boolean) value))));
            }
            schedule.children(
                time(t, a, id, "open", hours.open()),
                time(t, a, id, "close", hours.close()));
        }
        return tabs.tab("hours", t.get("hours.menu"), Ui.col().gap(6)
            .child(schedule));
    }

    /**
     * Builds one clock field for "open" or "close". Both the label and the initial value format
     * the minute count with PortalHours.clock, and the zone is appended so the admin knows which
     * clock applies. Five characters fit HH:mm. Changes are sent as "time-open" or "time-close".
     */
    private static Ui.Input time(final Text t, final Actions a, final String id,
                                 final String key, final int minute) {
        return ((Ui.Input) Ui.input("time-" + key, t.get("hours." + key,
                "time", PortalHours.clock(minute)) + " (" + a.zone() + ")")
            .value(PortalHours.clock(minute))
            .maxLength(5)
            .placeholder("HH:mm")
            .tooltip("HH:mm (" + a.zone() + ")"))
            .onChange((action, value) -> refresh(action,
                a.change(action.player(), id, "time-" + key, (String) value)));
    }

    /**
     * Builds a drop-down whose options come from the given list, each labelled by "style.choice."
     * plus the option. The chosen value is sent under the same key, such as "particle" or "sound".
     */
    private static Ui.Select style(final Text t, final Actions a, final String id,
                                   final String key, final String value,
                                   final List<String> options) {
        final Ui.Select select = ((Ui.Select) Ui.select(key, t.get("panel.setting." + key))
            .tooltip(t.get("panel.setting." + key + "-desc")))
            .value(value);
        for (final String option : options) {
            select.option(option, t.get("style.choice." + option));
        }
        return select.onChange((action, choice) -> refresh(action,
                a.change(action.player(), id, key, (String) choice)));
    }

    /**
     * The control id joins scope and direction, for example "page-next" or "target-page-previous".
     * The target page is sent to choose as a decimal string.
     */
    static Ui.Button pageButton(final Text t, final Actions a, final String direction,
                                final String scope, final int page) {
        return Ui.button(scope + "-" + direction).label(t.get("menu." + direction))
            .icon(Ui.item(Material.ARROW))
            .ghost()
            .onClick(action -> refresh(action,
                a.choose(action.player(), scope, Integer.toString(page))));
    }

    /** Refresh the panel only when the action succeeded. */
    static Result refresh(final PanelAction action, final Result result) {
        // A failed change leaves the panel as it was, so the player still sees the previous
        // values. The result is returned either way so the framework can report it.
        if (result.success()) {
            action.refresh();
        }
        return result;
    }

    /** Icon showing whether a portal is paused, unlinked or linked. */
    static Material icon(final Portal portal) {
        // Paused takes precedence, so a paused, linked portal shows the redstone block. Otherwise
        // the icon shows whether a target is set.
        return portal.paused() ? Material.REDSTONE_BLOCK : portal.target() == null
            ? Material.ENDER_PEARL : Material.ENDER_EYE;
    }
}
