// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.plugin.lifecycle.event;

/** An event of the plugin lifecycle. */
public interface LifecycleEvent {
}
