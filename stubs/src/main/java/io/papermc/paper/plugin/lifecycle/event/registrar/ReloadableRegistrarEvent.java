// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A lifecycle event that hands out a registrar. */
public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {

    /** The registrar. */
    R registrar();
}
