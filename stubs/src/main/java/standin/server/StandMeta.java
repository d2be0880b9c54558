// Stand-in of Paper/Bukkit for the console server: item meta (every meta is Damageable, as on Paper).
package standin.server;

import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.meta.Damageable;

public class StandMeta implements Damageable {
    private Component name;
    private List<Component> lore;
    private boolean unbreakable;
    private int damage;

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public Component displayName() { return name; }
    @Override public void displayName(Component name) { this.name = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore; }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    /**
     * No setter exists here, so this always stays false, while Paper's ItemMeta offers
     * setUnbreakable.
     */
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = damage; }
    @Override public StandMeta clone() {
        try { return (StandMeta) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof StandMeta m && m.getClass() == getClass() && Objects.equals(name, m.name) && Objects.equals(lore, m.lore)
                && unbreakable == m.unbreakable && damage == m.damage;
    }
    @Override public int hashCode() { return Objects.hash(name, lore, unbreakable, damage); }
}
