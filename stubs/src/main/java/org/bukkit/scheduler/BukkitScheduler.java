/*
 * Stand-in for Bukkit's scheduler: tasks may be added from any thread and run on the server
 * thread, on a later tick; a disabled plug-in's task is refused.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1L, -1L);
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    /** Advances one tick on the server thread and runs every task that is due. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (BukkitTask task : tasks) if (task.nextRun <= currentTick) due.add(task);
        }
        for (BukkitTask task : due) {
            if (task.cancelled) continue;
            try {
                task.task.run();
            } catch (RuntimeException failure) {
                task.owner.getLogger().severe("Task threw " + failure);
            }
            synchronized (this) {
                if (task.period > 0) task.nextRun = currentTick + task.period;
                else tasks.remove(task);
            }
        }
    }
}
