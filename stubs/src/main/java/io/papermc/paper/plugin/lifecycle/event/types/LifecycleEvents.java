// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** The lifecycle event types. */
public final class LifecycleEvents {

    /** Command registration, run after the plugin is enabled. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS =
            new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}
