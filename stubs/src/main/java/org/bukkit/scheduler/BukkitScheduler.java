// Stand-in for the Paper API's BukkitScheduler: tasks run on the server's ticks, which the
// stand-in server advances. A delay below one tick means the next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1L, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, this.currentTick + Math.max(1L, delay), period);
        this.tasks.add(scheduled);
        return scheduled;
    }

    /**
     * Advances one tick and runs every task due by then, earliest first; tasks scheduled meanwhile
     * wait for a later tick. A task that throws is logged and the others still run.
     */
    public void tick() {
        this.currentTick++;
        this.tasks.removeIf(BukkitTask::isCancelled);
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask task : this.tasks) {
            if (task.dueTick() <= this.currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong(BukkitTask::dueTick));
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.run();
            } catch (RuntimeException ex) {
                Logger.getLogger(task.owner().getName()).log(Level.SEVERE, "A scheduled task threw", ex);
            }
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : this.tasks) {
            if (task.owner() == plugin) {
                task.cancel();
            }
        }
    }
}
