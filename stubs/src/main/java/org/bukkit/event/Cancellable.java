// Stand-in of Paper/Bukkit for the console server: events that can be cancelled.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
