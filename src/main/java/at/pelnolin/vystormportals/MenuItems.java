/*
 * Builds menu icons whose name and optional lore come from language keys localized for the viewing
 * player. Both texts go through the platform compatibility layer's meta editing, and every line is
 * forced non-italic unless the component already sets italics.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class MenuItems {
    private MenuItems() { }

    /**
     * The same placeholders fill both the name and the lore text, so one argument list must
     * satisfy both keys.
     */
    static ItemStack item(
            PlatformCompatInterface platform,
            Lang lang,
            Player viewer,
            Material material,
            String nameKey,
            String loreKey,
            Object... placeholders) {
        ItemStack item = new ItemStack(material);
        platform.editMeta(item, meta -> {
            // Minecraft shows custom item names italic by default, so explicitly opt every label
            // and lore line out of that style.
            platform.displayName(meta, lang.component(viewer, nameKey, placeholders)
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            // With a null lore key, no lore is set and the item shows only its name.
            if (loreKey != null) {
                platform.lore(meta, lang.lines(viewer, loreKey, placeholders).stream()
                        .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                        .toList());
            }
        });
        return item;
    }
}
