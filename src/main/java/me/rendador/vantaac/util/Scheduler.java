/*
 * Wraps task scheduling so callers use one API on both Folia and the regular Bukkit scheduler,
 * choosing the backend once by whether a Folia class exists. Every run method first checks that
 * the plugin is non-null and enabled, returning the shared NO_OP handle otherwise. It then
 * dispatches to a Folia global, async, entity or region scheduler, or to the matching
 * BukkitScheduler call. Results are wrapped in Task so callers cancel either backend the same way.
 */
package me.rendador.vantaac.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Einheitlicher Scheduler-Wrapper fuer Bukkit/Paper und Folia.
 *
 * - Folia-kompatibel
 * - Cancel immer ausfuehrbar
 * - Ueberspringt Tasks, wenn das Plugin nicht aktiv ist (reload/stop)
 */
public class Scheduler {

    /**
     * Computed once at class load; the presence of Folia's RegionizedServer class selects the
     * Folia branch in every method below.
     */
    private static final boolean IS_FOLIA =
            isClassPresent("io.papermc.paper.threadedregions.RegionizedServer");
    private static boolean isClassPresent(String className) {
        // Catching Throwable, not only ClassNotFoundException, also treats linkage or
        // initialization errors as not Folia.
        try {
            Class.forName(className);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isFolia() {
        return IS_FOLIA;
    }

    /**
     * Bukkit refuses tasks from a disabled plugin, so a null or disabled plugin blocks scheduling;
     * logging at fine level keeps shutdown quiet.
     */
    private static boolean schedulingAllowed(Plugin plugin) {
        if (plugin != null && plugin.isEnabled()) {
            return true;
        }
        if (plugin != null) {
            plugin.getLogger().fine("Skipping task: plugin is not enabled (shutdown in progress).");
        }
        return false;
    }

    public interface Task {
        void cancel();
    }

    /**
     * Returned when nothing was scheduled or no handle exists; cancelling it does nothing.
     */
    private static final Task NO_OP = () -> {
    };

    public static Task run(Plugin plugin, Runnable runnable) {
        if (!schedulingAllowed(plugin)) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            // execute gives no handle, so the returned NO_OP cannot cancel a task already queued
            // here.
            Bukkit.getGlobalRegionScheduler().execute(plugin, runnable);
            return NO_OP;
        }

        BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
        return task::cancel;
    }

    public static Task runAsync(Plugin plugin, Runnable runnable) {
        if (!schedulingAllowed(plugin)) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            // Folia tasks take a consumer of the ScheduledTask, so the Runnable is wrapped in a
            // lambda that ignores it.
            ScheduledTask scheduledTask =
                    Bukkit.getAsyncScheduler().runNow(plugin, t -> runnable.run());
            return scheduledTask::cancel;
        }

        BukkitTask task = Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
        return task::cancel;
    }

    public static Task runLater(Plugin plugin, Runnable runnable, long ticks) {
        if (!schedulingAllowed(plugin)) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            ScheduledTask scheduledTask =
                    Bukkit.getGlobalRegionScheduler()
                            .runDelayed(plugin, t -> runnable.run(), ticks);
            return scheduledTask::cancel;
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, ticks);
        return task::cancel;
    }

    public static Task runLaterAsync(Plugin plugin, Runnable runnable, long ticks) {
        if (!schedulingAllowed(plugin)) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            // Folia's async scheduler takes a time delay, not ticks, so ticks are converted at 50
            // ms each (20 ticks per second): 40 ticks becomes 2000 ms.
            ScheduledTask scheduledTask =
                    Bukkit.getAsyncScheduler()
                            .runDelayed(
                                    plugin,
                                    t -> runnable.run(),
                                    ticks * 50L,
                                    TimeUnit.MILLISECONDS
                            );
            return scheduledTask::cancel;
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, ticks);
        return task::cancel;
    }

    public static Task runTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!schedulingAllowed(plugin)) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            // Delay and period are in ticks on both backends; on Folia the task runs on the global
            // region, not one tied to a world position.
            ScheduledTask scheduledTask =
                    Bukkit.getGlobalRegionScheduler()
                            .runAtFixedRate(plugin, t -> runnable.run(), delay, period);
            return scheduledTask::cancel;
        }

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
        return task::cancel;
    }

    public static Task runEntity(Plugin plugin, Entity entity, Runnable runnable) {
        if (!schedulingAllowed(plugin) || entity == null) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            // The retired callback is null, so if the entity is removed first the task is dropped
            // silently. An entity already removed gives no handle, and NO_OP stands in for it.
            ScheduledTask scheduledTask =
                    entity.getScheduler().run(plugin, t -> runnable.run(), null);
            return scheduledTask == null ? NO_OP : scheduledTask::cancel;
        }

        // Without Folia there is one main thread, so the entity serves only the null check.
        BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
        return task::cancel;
    }

    public static Task runEntityLater(Plugin plugin, Entity entity, Runnable runnable, long ticks) {
        if (!schedulingAllowed(plugin) || entity == null) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            // A null handle maps to NO_OP here as in runEntity.
            ScheduledTask scheduledTask =
                    entity.getScheduler().runDelayed(plugin, t -> runnable.run(), null, ticks);
            return scheduledTask == null ? NO_OP : scheduledTask::cancel;
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, ticks);
        return task::cancel;
    }

    public static Task runChunk(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable) {
        if (!schedulingAllowed(plugin) || world == null) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            // On Folia the task runs on the region owning chunk (chunkX, chunkZ) in that world, so
            // chunk coordinates, not block coordinates, are expected.
            ScheduledTask scheduledTask =
                    Bukkit.getRegionScheduler()
                            .run(plugin, world, chunkX, chunkZ, t -> runnable.run());
            return scheduledTask::cancel;
        }

        // Without Folia the world and chunk serve only the null check and the task runs on the
        // main thread.
        BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
        return task::cancel;
    }

    public static Task runChunkLater(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable, long ticks) {
        if (!schedulingAllowed(plugin) || world == null) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            ScheduledTask scheduledTask =
                    Bukkit.getRegionScheduler()
                            .runDelayed(plugin, world, chunkX, chunkZ, t -> runnable.run(), ticks);
            return scheduledTask::cancel;
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, ticks);
        return task::cancel;
    }

    public static Task runRegion(Plugin plugin, Location location, Runnable runnable) {
        if (!schedulingAllowed(plugin) || location == null) {
            return NO_OP;
        }

        if (IS_FOLIA) {
            // The location picks the owning region on Folia; on Bukkit it only gates the null
            // check.
            ScheduledTask scheduledTask =
                    Bukkit.getRegionScheduler()
                            .run(plugin, location, t -> runnable.run());
            return scheduledTask::cancel;
        }

        BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
        return task::cancel;
    }
}
