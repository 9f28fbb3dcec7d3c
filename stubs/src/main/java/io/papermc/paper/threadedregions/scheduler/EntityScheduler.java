// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the thread that owns an entity (the main thread here), only while the entity
 * exists; when it is gone first, {@code retired} runs instead.
 */
public interface EntityScheduler {

    /** Runs at the next tick; null if the entity is already gone. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    /** Runs after {@code delayTicks} ticks (at least 1); null if the entity is already gone. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
