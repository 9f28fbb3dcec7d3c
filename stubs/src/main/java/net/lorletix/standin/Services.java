// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Services registered by plugins; the highest priority wins, the earliest among equals. */
final class Services implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> registered = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registered.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> provider : registered) {
            if (provider.getService() == service
                    && (best == null || provider.getPriority().compareTo(best.getPriority()) > 0)) {
                best = provider;
            }
        }
        return (RegisteredServiceProvider<T>) best;
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        registered.removeIf(provider -> provider.getPlugin() == plugin);
    }
}
