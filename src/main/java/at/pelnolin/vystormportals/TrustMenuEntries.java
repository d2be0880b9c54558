/*
 * Adds a portal-access entry to another player's player menu, plus a paged chest where the viewer
 * toggles that player's trust on each portal the viewer owns. visible controls the menu entry, the
 * opening of the picker and every redraw. The picker maps slots to portal ids when it draws.
 * Clicks are cancelled, and their actions run as scheduled tasks. A toggle task looks the portal
 * up again by id and checks visibility again before it sends a trust or untrust command and
 * redraws the same page.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** Player-menu entry and chest picker for trusting another player on one's own portals. */
final class TrustMenuEntries {
    private TrustMenuEntries() {}

    /**
     * Sorting by id keeps each portal on the same page and slot across redraws.
     */
    static List<Portal> own(Collection<Portal> portals, UUID viewer) {
        return portals.stream().filter(p -> p.owner().equals(viewer))
                .sorted(Comparator.comparing(Portal::id)).toList();
    }

    /**
     * Supplies the entry's count: how many of the viewer's own portals list the target as trusted.
     */
    static long trustedOn(Collection<Portal> portals, UUID viewer, UUID target) {
        return own(portals, viewer).stream().filter(p -> p.trusted().contains(target)).count();
    }

    /**
     * Hidden on the viewer's own menu, and whenever the trust feature, its player-menu option or
     * manual portals are off. The viewer needs the use permission, plus create or admin, and must
     * own at least one portal.
     */
    static boolean visible(PortalsPlugin plugin, Player viewer, Player target) {
        return plugin.trust().enabled() && plugin.trust().playerMenu()
                && PortalSwitches.manual(plugin.getConfig())
                && !viewer.equals(target) && viewer.hasPermission("vystormportals.use")
                && (viewer.hasPermission("vystormportals.create")
                || viewer.hasPermission("vystormportals.admin"))
                && !own(plugin.portals().values(), viewer.getUniqueId()).isEmpty();
    }

    static void register(PortalsPlugin plugin, Lang lang) {
        plugin.core().gui().playerMenu().register(plugin.owner, PlayerMenuEntry.builder("portal-access")
                .priority(130).visibleWhen((viewer, target) -> visible(plugin, viewer, target))
                .icon((viewer, target) -> MenuItems.item(plugin.core().compat().platform(),
                        lang, viewer, Material.ENDER_EYE, "trust-menu.entry", "trust-menu.entry-lore",
                        "player", target.getName(), "count",
                        trustedOn(plugin.portals().values(), viewer.getUniqueId(), target.getUniqueId()),
                        "total", own(plugin.portals().values(), viewer.getUniqueId()).size()))
                .onClick((viewer, target, click) -> { plugin.openTrust(viewer, target);
                    return PlayerMenu.Result.KEEP; }).build());
    }

    static void picker(PortalsPlugin plugin, Lang lang, Player viewer, Player target) {
        picker(plugin, lang, viewer, target, 0);
    }

    /**
     * Runs again after every page turn and toggle. It first closes the viewer's inventory if the
     * target has gone offline or visible no longer holds, for example once the viewer owns no
     * portal.
     */
    private static void picker(PortalsPlugin plugin, Lang lang, Player viewer, Player target, int wanted) {
        if (!target.isOnline() || !visible(plugin, viewer, target)) { viewer.closeInventory(); return; }
        var owned = own(plugin.portals().values(), viewer.getUniqueId());
        int page = PortalMenu.page(wanted, owned.size());
        boolean previous = page > 0, next = page + 1 < PortalMenu.pages(owned.size());
        Map<Integer, String> slots = new HashMap<>();
        Inventory inventory = plugin.core().gui().createInventory(plugin.owner, null,
                viewer.getUniqueId(), 54, lang.text(viewer, "trust-menu.title", "player", target.getName()),
                new GuiCallbacks() {
                    public void click(InventoryClickEvent event) { event.setCancelled(true);
                        int slot = event.getRawSlot();
                        if (slot == 49) { plugin.getServer().getScheduler()
                                .runTask(plugin.owner, () -> viewer.closeInventory()); return; }
                        // previous and next match whether an arrow was drawn, so a click on an
                        // empty 45 or 53 falls through to the slot lookup.
                        if ((slot == 45 && previous) || (slot == 53 && next)) {
                            plugin.getServer().getScheduler().runTask(plugin.owner,
                                    () -> picker(plugin, lang, viewer, target, page + (slot == 45 ? -1 : 1)));
                            return;
                        }
                        // Only slots filled with a portal during this draw are in the map, so
                        // clicks on empty or other slots do nothing.
                        String id = slots.get(slot);
                        if (id == null) return;
                        // Re-read the portal and re-check visibility on the next tick before toggling.
                        plugin.getServer().getScheduler().runTask(plugin.owner, () -> {
                            Portal current = plugin.portals().get(id);
                            if (current == null || !viewer.isOnline() || !target.isOnline()
                                    || !visible(plugin, viewer, target)) return;
                            // The action follows the portal's trust state when the task runs: a
                            // trusted target gets untrust, any other gets trust. The command runs
                            // as the viewer with the portal id and the target's name.
                            plugin.run(viewer, current.trusted().contains(target.getUniqueId())
                                    ? "untrust" : "trust", id, target.getName());
                            picker(plugin, lang, viewer, target, page);
                        });
                    }
                });
        // Slot i on page p shows the portal at owned index p * PAGE_SIZE + i, and the loop stops
        // early on the last page. For example, page 1 starts at index PAGE_SIZE.
        for (int i = 0; i < PortalMenu.PAGE_SIZE && page * PortalMenu.PAGE_SIZE + i < owned.size(); i++) {
            Portal portal = owned.get(page * PortalMenu.PAGE_SIZE + i);
            boolean trusted = portal.trusted().contains(target.getUniqueId());
            inventory.setItem(i, MenuItems.item(plugin.core().compat().platform(), lang, viewer,
                    trusted ? Material.LIME_DYE : Material.GRAY_DYE,
                    trusted ? "trust-menu.trusted" : "trust-menu.not-trusted",
                    trusted ? "trust-menu.trusted-lore" : "trust-menu.not-trusted-lore",
                    "name", portal.id(), "player", target.getName(), "access",
                    lang.plain(viewer, portal.publicAccess() ? "menu.public" : "menu.private")));
            slots.put(i, portal.id());
        }
        if (previous) inventory.setItem(45, MenuItems.item(plugin.core().compat().platform(),
                lang, viewer, Material.ARROW, "menu.previous", null));
        if (next) inventory.setItem(53, MenuItems.item(plugin.core().compat().platform(),
                lang, viewer, Material.ARROW, "menu.next", null));
        inventory.setItem(49, MenuItems.item(plugin.core().compat().platform(),
                lang, viewer, Material.BARRIER, "menu.close", null));
        viewer.openInventory(inventory);
    }
}
