// Stand-in of Paper/Bukkit for the console server: the scheduler (main-thread tasks run on ticks, async ones on one worker thread).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable run;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable run, long next, long period) {
            this.id = id; this.plugin = plugin; this.run = run; this.next = next; this.period = period;
        }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }
        void execute() {
            try { run.run(); }
            catch (Throwable t) {
                StandServer.get().getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", t);
            }
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    /**
     * Async tasks run one at a time, in the order submitted, on this single daemon thread;
     * Bukkit's scheduler runs them on a pool of threads, so there they may run in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Async Worker"); t.setDaemon(true); return t; });
    private final AtomicInteger busy = new AtomicInteger();
    private int ids;
    private long tick;

    private synchronized Task add(Plugin plugin, Runnable run, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (run == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(++ids, plugin, run, tick + Math.max(1, delay), period == 0 ? 1 : period < 0 ? -1 : period);
        tasks.add(t);
        return t;
    }
    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, period); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        Task t;
        synchronized (this) {
            if (p == null || r == null) throw new IllegalArgumentException("Plugin and task cannot be null");
            if (!p.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            t = new Task(++ids, p, r, tick, -1);
        }
        submit(t);
        return t;
    }
    @Override public synchronized void cancelTask(int id) {
        tasks.removeIf(t -> { if (t.id == id) t.cancelled = true; return t.id == id; });
    }
    @Override public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> { if (t.plugin == plugin) t.cancelled = true; return t.plugin == plugin; });
    }
    private void submit(Task t) {
        busy.incrementAndGet();
        worker.execute(() -> { try { if (!t.cancelled) t.execute(); } finally { busy.decrementAndGet(); } });
    }

    /** Runs the tasks due at this tick (tasks scheduled meanwhile wait for the next tick). */
    void tick(long now) {
        List<Task> due;
        synchronized (this) {
            tick = now;
            due = new ArrayList<>();
            for (Task t : tasks) if (t.next <= now) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            synchronized (this) {
                if (t.period > 0) t.next = now + t.period; else tasks.remove(t);
            }
            t.execute();
        }
    }
    /** Waits (up to the timeout) until the worker has no async task left. */
    public void awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (busy.get() > 0 && System.currentTimeMillis() < end) {
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }
    void shutdown() {
        synchronized (this) { tasks.forEach(t -> t.cancelled = true); tasks.clear(); }
        worker.shutdown();
        try { worker.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
