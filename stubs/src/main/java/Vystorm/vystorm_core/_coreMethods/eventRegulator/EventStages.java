// Replacement of Vystorm Core for the console server: event handlers registered by stage.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class EventStages {
    public <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, Consumer<E> handler) {
        Listener listener = new Listener() {};
        Bukkit.getPluginManager().registerEvent(type, listener, stage.priority, (l, event) -> {
            if (type.isInstance(event)) handler.accept(type.cast(event));
        }, owner, stage.ignoreCancelled);
    }
}
