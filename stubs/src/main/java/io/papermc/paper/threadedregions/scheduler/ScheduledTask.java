// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** A task handed to one of the schedulers. */
public interface ScheduledTask {

    /** The plugin that scheduled it. */
    Plugin getOwningPlugin();

    /** Stops further runs (a run already going finishes). */
    void cancel();

    /** Whether it was cancelled. */
    boolean isCancelled();
}
