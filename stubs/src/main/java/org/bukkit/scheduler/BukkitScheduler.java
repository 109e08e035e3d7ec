/* Stand-in for the Paper API (not Paper): main-thread tasks, run in tick order; a delay below 1 counts
 * as 1 tick. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;
    private int ids;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return runTaskTimer(plugin, task, 1, 0); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, 0); }

    /** A period of 0 runs the task once. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, ++ids, now + Math.max(1, delay), Math.max(0, period));
        tasks.add(t);
        return t;
    }

    /** Runs the tasks due at this tick, oldest first. */
    public void tick(long tick) {
        now = tick;
        List<BukkitTask> due = tasks.stream().filter(t -> t.next <= tick)
                .sorted(Comparator.comparingLong((BukkitTask t) -> t.next).thenComparingInt(t -> t.id)).toList();
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.period > 0) t.next += t.period;
            else t.cancel();
            try {
                t.work.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().log("[WARNING] Task #" + t.id + " for " + (t.owner == null ? "the server" : t.owner.getName())
                        + " generated an exception: " + e);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public void cancelTasks(JavaPlugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
    }
}
