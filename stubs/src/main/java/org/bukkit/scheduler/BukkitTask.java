/* Stand-in for the Paper API (not Paper): a scheduled task. */
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Paper's, offers no getOwner or isSync.
 */
public class BukkitTask {
    final JavaPlugin owner;
    final Runnable work;
    final int id;
    final long period;
    long next;
    private boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable work, int id, long next, long period) {
        this.owner = owner; this.work = work; this.id = id; this.next = next; this.period = period;
    }

    public int getTaskId() { return id; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
