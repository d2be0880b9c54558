/*
 * Shows the upgrade offers from TravelMenu.offers in a 27-slot chest, with the player's level at
 * the top and a back arrow at the bottom. Each offer goes in the slot chosen by its track's
 * ordinal. An offer with a next level gets a click action that opens a confirmation, and a maxed
 * offer is display only. Clicks are cancelled, and actions run as scheduled tasks only while the
 * player is online.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** Chest menu listing the travel upgrade offers. */
final class UpgradeChest {
    /**
     * Indexed by track ordinal: the first track goes to slot 11, the second to 13 and the third to
     * 15.
     */
    static final int[] SLOTS = {11, 13, 15};
    static final int LEVELS = 4, BACK = 22;
    private UpgradeChest() {}

    static void open(TravelMenu menu, Player player) { draw(menu, player); }

    static void confirm(TravelMenu menu, Player player, TravelMenu.Offer offer, Runnable back) {
        PortalsPlugin plugin = menu.plugin();
        String summary = menu.lang().plain(player, "travel.upgrade-" + offer.track().key, "now", offer.now(),
                "next", offer.next(), "cost", offer.cost());
        plugin.confirm(player, "travel.upgrade-title", summary, () -> {
            // Re-check after the prompt; the offer may have changed meanwhile.
            TravelGates gates = plugin.travelGates();
            // The offer list is fetched again after the prompt. The message from upgradeMsg is
            // sent only if an equal offer is still among the offers.
            if (TravelMenu.offers(gates, player).contains(offer)) { var msg = gates.upgradeMsg(player, offer.track());
                plugin.say(player, msg.key(), msg.args()); }
            // Runs after accept and after cancel alike. draw passes a redraw here, so the chest
            // shows the current levels.
            back.run();
        }, back);
    }

    private static void draw(TravelMenu menu, Player player) {
        PortalsPlugin plugin = menu.plugin(); Lang lang = menu.lang(); TravelGates gates = plugin.travelGates();
        List<TravelMenu.Offer> offers = TravelMenu.offers(gates, player);
        // With no offers the chest never opens, and the player gets the feature-off message.
        if (offers.isEmpty()) { player.closeInventory(); plugin.say(player, "feature-off"); return; }
        PlatformCompatInterface platform = plugin.core().compat().platform();
        Map<Integer, Runnable> actions = new HashMap<>();
        Inventory inventory = plugin.core().gui().createInventory(plugin.owner, null, player.getUniqueId(), 27,
                lang.text(player, "travel.upgrades-title"), new GuiCallbacks() {
                    @Override public void click(InventoryClickEvent e) { e.setCancelled(true);
                        // Only raw slots 0 to 26, the chest itself, are looked up, so clicks in
                        // the player's own inventory do nothing.
                        Runnable action = e.getRawSlot() >= 0 && e.getRawSlot() < 27 ? actions.get(e.getRawSlot()) : null;
                        if (action != null) plugin.getServer().getScheduler().runTask(plugin.owner,
                                () -> { if (player.isOnline()) action.run(); }); } });
        inventory.setItem(LEVELS, MenuItems.item(platform, lang, player, Material.EXPERIENCE_BOTTLE,
                "travel.upgrades-levels", null, "levels", player.getLevel()));
        for (int i = 0; i < offers.size() && i < SLOTS.length; i++) { var offer = offers.get(i);
            String key = "travel.upgrade-" + offer.track().key;
            if (offer.next() == null) inventory.setItem(SLOTS[offer.track().ordinal()], MenuItems.item(platform, lang,
                    player, TravelMenu.icon(offer.track()), key + "-max", key + "-lore", "now", offer.now()));
            else { inventory.setItem(SLOTS[offer.track().ordinal()], MenuItems.item(platform, lang, player,
                    TravelMenu.icon(offer.track()), key, key + "-lore", "now", offer.now(),
                    "next", offer.next(), "cost", offer.cost()));
                actions.put(SLOTS[offer.track().ordinal()], () -> confirm(menu, player, offer,
                        () -> draw(menu, player))); } }
        inventory.setItem(BACK, MenuItems.item(platform, lang, player, Material.ARROW, "travel.upgrades-back", null));
        // If the travel menu cannot be opened, the chest is just closed.
        actions.put(BACK, () -> { if (!plugin.openTravel(player)) player.closeInventory(); });
        player.openInventory(inventory);
    }
}
