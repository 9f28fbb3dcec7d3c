// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** The main-thread scheduler. */
public interface BukkitScheduler {

    /** Runs a task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
