// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task run by the scheduler at a server tick, once or every period. */
public final class BukkitTask {

    final Plugin owner;
    final Runnable action;
    final long period;
    final long order;
    long dueTick;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable action, long dueTick, long period, long order) {
        this.owner = owner;
        this.action = action;
        this.dueTick = dueTick;
        this.period = period;
        this.order = order;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
