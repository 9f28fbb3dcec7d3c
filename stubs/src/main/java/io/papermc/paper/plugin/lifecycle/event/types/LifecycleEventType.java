// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A kind of lifecycle event. */
public final class LifecycleEventType<E extends LifecycleEvent> {

    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    /** Its name. */
    public String name() {
        return name;
    }
}
