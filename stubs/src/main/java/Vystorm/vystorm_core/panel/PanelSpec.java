// Replacement of Vystorm Core for the console server: how a registered panel is gated, rendered and replaced.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class PanelSpec {
    final String title;
    final Predicate<Player> access;
    final Function<RenderCtx, Panel> render;
    final boolean dialogFallback;
    final Consumer<Player> fallback;
    final MenuCategory category;
    final Material icon;
    final String description;

    private PanelSpec(Builder b) {
        title = b.title;
        access = b.access;
        render = b.render;
        dialogFallback = b.dialogFallback;
        fallback = b.fallback;
        category = b.category;
        icon = b.icon;
        description = b.description;
    }

    public String title() { return title; }

    public Predicate<Player> access() { return access; }

    public MenuCategory menuCategory() { return category; }

    public Material icon() { return icon; }

    public String description() { return description; }

    /** title: plain text or a lang ref. */
    public static Builder builder(String title) { return new Builder(title); }

    /** The viewer a panel is rendered for. */
    public record RenderCtx(Player player) {}

    public static final class Builder {
        private final String title;
        private Predicate<Player> access = p -> true;
        private Function<RenderCtx, Panel> render;
        private boolean dialogFallback;
        private Consumer<Player> fallback;
        private MenuCategory category;
        private Material icon;
        private String description;

        Builder(String title) { this.title = title; }

        /** Checked before opening and before every render. */
        public Builder access(Predicate<Player> access) {
            this.access = access;
            return this;
        }

        public Builder render(Function<RenderCtx, Panel> render) {
            this.render = render;
            return this;
        }

        public Builder dialogFallback(boolean enabled) {
            dialogFallback = enabled;
            return this;
        }

        /** Opens instead of the panel on clients that cannot show panels. */
        public Builder fallback(Consumer<Player> open) {
            fallback = open;
            return this;
        }

        /** Lists the panel in the core's main menu (/vmenu). */
        public Builder menu(MenuCategory category, Material icon, String description) {
            this.category = category;
            this.icon = icon;
            this.description = description;
            return this;
        }

        public PanelSpec build() {
            if (render == null) throw new IllegalStateException("panel " + title + " has no render");
            return new PanelSpec(this);
        }
    }
}
