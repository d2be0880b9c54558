// Replacement of Vystorm Core for the console server: handed to every panel callback.
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;
import org.bukkit.entity.Player;

public interface PanelAction {
    Player player();

    /** Renders the open panel again once the callback returns. */
    void refresh();

    /** Closes the panel once the callback returns, then runs next with the player. */
    void closeAndThen(Consumer<Player> next);
}
