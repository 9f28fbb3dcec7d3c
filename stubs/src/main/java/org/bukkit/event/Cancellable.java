// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event;

/** An event whose outcome can be stopped. */
public interface Cancellable {

    /** Whether it is cancelled. */
    boolean isCancelled();

    /** Cancels it or lets it go ahead. */
    void setCancelled(boolean cancel);
}
