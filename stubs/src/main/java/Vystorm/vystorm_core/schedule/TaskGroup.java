// Replacement of Vystorm Core for the console server: a plug-in's named group of scheduler tasks.
package Vystorm.vystorm_core.schedule;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Times are ticks; timer and later run on the main thread, async on a worker. close() cancels them all. */
public class TaskGroup {
    private final Plugin owner;
    private final String name;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private boolean closed;

    public TaskGroup(Plugin owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public synchronized void timer(long delay, long period, Runnable task) {
        if (!closed) keep(Bukkit.getScheduler().runTaskTimer(owner, task, delay, period));
    }

    public synchronized void later(long delay, Runnable task) {
        if (!closed) keep(Bukkit.getScheduler().runTaskLater(owner, task, delay));
    }

    public synchronized void async(Runnable task) {
        if (!closed) keep(Bukkit.getScheduler().runTaskAsynchronously(owner, task));
    }

    private void keep(BukkitTask task) {
        tasks.removeIf(BukkitTask::isCancelled);
        tasks.add(task);
    }

    public synchronized void close() {
        closed = true;
        for (BukkitTask task : tasks) task.cancel();
        tasks.clear();
    }
}
