// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Plugins and events. */
public interface PluginManager {

    /** Registers every {@code @EventHandler} method of a listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the handlers of an event on the calling thread, by priority. */
    void callEvent(Event event);

    /** Plugin by name (case ignored), or null. */
    Plugin getPlugin(String name);

    /** All loaded plugins. */
    Plugin[] getPlugins();

    /** Whether a plugin of that name is loaded and enabled. */
    boolean isPluginEnabled(String name);

    /** Disables a plugin. */
    void disablePlugin(Plugin plugin);
}
