// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.plugin;

/** Services that plugins offer to each other. */
public interface ServicesManager {

    /** Registers a provider. */
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority registration of a service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** Drops every registration of a plugin. */
    void unregisterAll(Plugin plugin);
}
