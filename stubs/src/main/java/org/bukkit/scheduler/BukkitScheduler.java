// Stand-in for the Paper server's API (see README): the clock of tasks. Time passes only when the console says tick; a task runs at the
// first tick after its delay (at least one), in the order the tasks were scheduled.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return schedule(task, 0, 0); }
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }

    /**
     * A period of 0 makes the task run once here, while Bukkit's runTaskTimer treats a period of 0
     * as every tick.
     */
    BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public long tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    Bukkit.getServer().error("a task", e);
                }
                // A task that does not repeat is done once it has run.
                if (task.period > 0) task.nextTick += task.period;
                else task.cancelled = true;
            }
            if (task.cancelled) tasks.remove(task);
        }
        return currentTick;
    }
}
