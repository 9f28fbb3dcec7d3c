// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A lifecycle handler. */
@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {

    /** Handles the event. */
    void run(E event);
}
