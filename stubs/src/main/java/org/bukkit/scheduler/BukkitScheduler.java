// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's ticks; a delay of 0 still waits for the next tick. */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private long created;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable action, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, action, currentTick + Math.max(1L, delay), period, created++);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
        tasks.removeIf(task -> task.owner == plugin);
    }

    /** Advances one tick and runs what is due, in the order it was scheduled. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = tasks.stream().filter(task -> task.dueTick <= currentTick)
                .sorted(Comparator.comparingLong((BukkitTask task) -> task.dueTick).thenComparingLong(task -> task.order))
                .toList();
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.action.run();
            } catch (RuntimeException exception) {
                task.owner.getLogger().log(Level.SEVERE, "A task of " + task.owner.getName() + " threw", exception);
            }
            if (task.period > 0) {
                task.dueTick = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
