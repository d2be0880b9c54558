// Replacement of Vystorm Core for the console server: when a staged handler runs relative to other plug-ins.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

public enum EventStage {
    /** Before other plug-ins; may cancel. */
    PROTECT(EventPriority.LOWEST, false),
    /** After protection has had its say; skips cancelled events. */
    ACT(EventPriority.HIGH, true),
    /** Last, only events that really happen; never cancels. */
    OBSERVE(EventPriority.MONITOR, true);

    final EventPriority priority;
    final boolean ignoreCancelled;

    EventStage(EventPriority priority, boolean ignoreCancelled) {
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
    }
}
