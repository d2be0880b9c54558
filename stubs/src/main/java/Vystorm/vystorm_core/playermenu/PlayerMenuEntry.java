// Replacement of Vystorm Core for the console server: one entry of the menu shown when a player inspects another.
package Vystorm.vystorm_core.playermenu;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public record PlayerMenuEntry(String id, int priority, BiPredicate<Player, Player> visible,
        BiFunction<Player, Player, ItemStack> icon, Click onClick) {

    @FunctionalInterface
    public interface Click { PlayerMenu.Result click(Player viewer, Player target, ClickType click); }

    public static Builder builder(String id) { return new Builder(id); }

    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visible = (viewer, target) -> true;
        private BiFunction<Player, Player, ItemStack> icon;
        private Click onClick = (viewer, target, click) -> PlayerMenu.Result.KEEP;

        Builder(String id) { this.id = id; }

        /** Higher comes first. */
        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        /** (viewer, target); read each time the menu is shown. */
        public Builder visibleWhen(BiPredicate<Player, Player> visible) {
            this.visible = visible;
            return this;
        }

        public Builder icon(BiFunction<Player, Player, ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder onClick(Click onClick) {
            this.onClick = onClick;
            return this;
        }

        public PlayerMenuEntry build() {
            if (icon == null) throw new IllegalStateException("player menu entry " + id + " has no icon");
            return new PlayerMenuEntry(id, priority, visible, icon, onClick);
        }
    }
}
