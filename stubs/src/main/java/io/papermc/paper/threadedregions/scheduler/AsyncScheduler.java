// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks off the main thread. */
public interface AsyncScheduler {

    /** Runs now on another thread. */
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);

    /** Runs after a delay. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit);

    /** Runs after {@code initialDelay}, then every {@code period}. */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                 TimeUnit unit);

    /** Cancels every task of a plugin on this scheduler. */
    void cancelTasks(Plugin plugin);
}
