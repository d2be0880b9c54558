// Stand-in of Paper/Bukkit for the console server: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();
    void cancel();
}
