// Stand-in for the Paper API's BukkitTask: a task of the stand-in scheduler, due at a tick and,
// for a timer, repeated every period ticks until cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    private final Plugin owner;
    private final Runnable task;
    private final long period;
    private long dueTick;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long dueTick, long period) {
        this.owner = owner;
        this.task = task;
        this.dueTick = dueTick;
        this.period = period;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    Plugin owner() {
        return this.owner;
    }

    long dueTick() {
        return this.dueTick;
    }

    /**
     * Runs the task; a timer is then due again, a one-off task is done.
     */
    void run() {
        if (this.period > 0) {
            this.dueTick += this.period;
        } else {
            this.cancelled = true;
        }
        this.task.run();
    }
}
