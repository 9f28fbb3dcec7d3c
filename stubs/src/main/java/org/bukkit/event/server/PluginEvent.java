// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

/** An event about a plugin. */
public abstract class PluginEvent extends Event {

    private final Plugin plugin;

    /** The event for {@code plugin}. */
    protected PluginEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The plugin. */
    public final Plugin getPlugin() {
        return plugin;
    }
}
