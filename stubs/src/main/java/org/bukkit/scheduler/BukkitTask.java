// Stand-in for the Paper server's API (see README): a task waiting for its tick; a repeating one goes on until cancelled.
package org.bukkit.scheduler;

/**
 * There is no task id or isCancelled here, unlike Bukkit.
 */
public class BukkitTask {
    final Runnable runnable;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
}
