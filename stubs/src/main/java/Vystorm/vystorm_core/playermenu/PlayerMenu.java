// Replacement of Vystorm Core for the console server: the chest a player gets when inspecting another player.
package Vystorm.vystorm_core.playermenu;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public class PlayerMenu {
    /** What the menu does after a click: stay as it is, close, or draw again. */
    public enum Result { KEEP, CLOSE, REFRESH }

    private record Owned(Plugin owner, PlayerMenuEntry entry) {}

    private final Map<String, Owned> entries = new ConcurrentHashMap<>();
    private final GuiService gui;

    public PlayerMenu(GuiService gui) { this.gui = gui; }

    /** Adds or replaces the entry with this id. */
    public void register(Plugin owner, PlayerMenuEntry entry) { entries.put(entry.id(), new Owned(owner, entry)); }

    public void release(Plugin owner) { entries.values().removeIf(o -> o.owner == owner); }

    /** Opens the menu of the target for the viewer: the visible entries, highest priority first. */
    public void open(Player viewer, Player target) {
        List<PlayerMenuEntry> shown = new ArrayList<>();
        for (Owned o : entries.values()) {
            try {
                if (o.owner.isEnabled() && o.entry.visible().test(viewer, target)) shown.add(o.entry);
            } catch (RuntimeException broken) {
                o.owner.getLogger().log(Level.WARNING, "Player menu entry " + o.entry.id() + " failed", broken);
            }
        }
        shown.sort(Comparator.comparingInt(PlayerMenuEntry::priority).reversed().thenComparing(PlayerMenuEntry::id));
        int size = shown.size() <= 27 ? 27 : 54;
        Inventory chest = gui.createInventory(gui.core(), null, viewer.getUniqueId(), size, target.getName(), event -> {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= shown.size()) return;
            Result result = shown.get(slot).onClick().click(viewer, target, event.getClick());
            if (result == Result.CLOSE) viewer.closeInventory();
            else if (result == Result.REFRESH) open(viewer, target);
        });
        for (int i = 0; i < shown.size() && i < size; i++) chest.setItem(i, shown.get(i).icon().apply(viewer, target));
        viewer.openInventory(chest);
    }
}
