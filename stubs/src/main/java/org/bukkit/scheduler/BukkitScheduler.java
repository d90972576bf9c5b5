// Stand-in for Bukkit's scheduler: tasks counted in ticks, the synchronous ones run by tick() on the main
// thread, the asynchronous ones handed to a thread pool when due.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's scheduler is an interface whose tasks the server runs on its own each tick; this stub
 * is a class, and nothing runs until tick() is called.
 */
public final class BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /**
     * Unlike Bukkit's task handle, this one offers only cancel(): it has no task id, owner, sync
     * flag or cancelled query.
     */
    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean asynchronous;
        private volatile long dueTick;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period, boolean asynchronous) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.asynchronous = asynchronous;
            synchronized (BukkitScheduler.this) {
                this.dueTick = currentTick + Math.max(1, delay);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        void run() {
            try {
                runnable.run();
            } catch (RuntimeException | Error failure) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " generated an exception", failure);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean asynchronous) {
        // Bukkit throws IllegalPluginAccessException here, while this stub throws
        // IllegalStateException, so code that catches the Bukkit type will not catch this.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, delay, period, asynchronous);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 1, -1, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, -1, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(1, period), false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 0, -1, true);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, -1, true);
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** Advances one tick: runs every synchronous task now due, in the order scheduled, and starts the due asynchronous ones. */
    public void tick() {
        long tick;
        synchronized (this) {
            tick = ++currentTick;
        }
        for (Task task : tasks) {
            if (task.cancelled || task.dueTick > tick) {
                continue;
            }
            if (task.period > 0) {
                task.dueTick = tick + task.period;
            } else {
                tasks.remove(task);
            }
            if (task.asynchronous) {
                async.execute(task::run);
            } else {
                task.run();
            }
        }
    }

    public void shutdown() {
        tasks.clear();
        async.shutdownNow();
    }
}
