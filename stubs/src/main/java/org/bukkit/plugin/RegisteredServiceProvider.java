// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.plugin;

/** A registered provider of a service. */
public final class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    /** A provider registration. */
    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        this.service = service;
        this.provider = provider;
        this.plugin = plugin;
        this.priority = priority;
    }

    /** The service type. */
    public Class<T> getService() {
        return service;
    }

    /** The provider. */
    public T getProvider() {
        return provider;
    }

    /** The plugin that registered it. */
    public Plugin getPlugin() {
        return plugin;
    }

    /** Its priority. */
    public ServicePriority getPriority() {
        return priority;
    }
}
