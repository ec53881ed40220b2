// Stand-in for the Paper server's API (see README): a task that can cancel itself from inside run().
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().schedule(this, delay, period);
        return task;
    }

    /**
     * Before scheduling, this throws NullPointerException, while Bukkit throws
     * IllegalStateException.
     */
    public void cancel() { task.cancel(); }
}
