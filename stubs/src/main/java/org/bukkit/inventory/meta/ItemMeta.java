// Stand-in of Paper/Bukkit for the console server: the meta of an item: name, lore, unbreakable (Paper components).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component name);
    boolean hasLore();
    List<Component> lore();
    void lore(List<? extends Component> lore);
    boolean isUnbreakable();
    ItemMeta clone();
}
