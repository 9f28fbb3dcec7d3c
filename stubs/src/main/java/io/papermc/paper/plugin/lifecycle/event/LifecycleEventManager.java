// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Where a plugin registers lifecycle handlers. */
public interface LifecycleEventManager<O> {

    /** Registers a handler for a lifecycle event type. */
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> type,
                                                         LifecycleEventHandler<? super E> handler);
}
