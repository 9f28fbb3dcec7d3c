// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread (the stand-in has one region). Delays in ticks. */
public interface GlobalRegionScheduler {

    /** Runs at the next tick. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    /** Runs after {@code delayTicks} ticks (at least 1). */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    /** Runs after {@code initialDelayTicks}, then every {@code periodTicks}. */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                 long periodTicks);

    /** Cancels every task of a plugin on this scheduler. */
    void cancelTasks(Plugin plugin);
}
