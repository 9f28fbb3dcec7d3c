// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.scheduler;

/** A scheduled main-thread task. */
public interface BukkitTask {

    /** Stops it from running. */
    void cancel();
}
