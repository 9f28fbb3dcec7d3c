// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** The loaded plugins, their permission defaults, and event dispatch. */
final class Plugins implements PluginManager {

    private final StandinServer server;
    private final List<PluginContext> loaded = new CopyOnWriteArrayList<>();
    /** Permission default from plugin.yml by node: {@code true}, {@code false}, {@code op} or {@code not op}. */
    private final Map<String, String> defaults = new ConcurrentHashMap<>();

    Plugins(StandinServer server) {
        this.server = server;
    }

    void add(PluginContext context, Map<String, String> permissionDefaults) {
        loaded.add(context);
        permissionDefaults.forEach((node, value) -> defaults.putIfAbsent(node.toLowerCase(Locale.ROOT), value));
    }

    List<PluginContext> contexts() {
        return loaded;
    }

    /** Whether a non-operator has {@code node} by default (operators have every permission). */
    boolean byDefault(String node, boolean op) {
        // Operators get every node here, even one whose plugin.yml default is not op, while on
        // Bukkit a not op default gives the node to non-operators only and denies it to operators.
        if (op) {
            return true;
        }
        String value = defaults.get(node.toLowerCase(Locale.ROOT));
        if (value == null) {
            return false;
        }
        return switch (value.toLowerCase(Locale.ROOT).replace("_", " ")) {
            case "true" -> true;
            case "not op", "notop", "!op", "non op", "!operator", "not operator" -> true;
            default -> false;
        };
    }

    // ---- enabling ----------------------------------------------------------------------------

    /** Enables a plugin on the main thread: onEnable, then its command handlers and the enable event. */
    void enable(PluginContext context) {
        Plugin plugin = context.plugin();
        server.log("INFO Enabling " + plugin.getName() + " v" + context.description().getVersion());
        context.enabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable failure) {
            server.log("SEVERE Error occurred while enabling " + plugin.getName() + ": " + failure);
            failure.printStackTrace();
            disablePlugin(plugin);
            return;
        }
        if (!context.enabled()) {
            return; // It disabled itself.
        }
        try {
            context.runCommandHandlers(server.commands().registrar(plugin));
        } catch (Throwable failure) {
            server.log("SEVERE Error while registering the commands of " + plugin.getName() + ": " + failure);
            failure.printStackTrace();
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        PluginContext context = contextOf(plugin);
        if (context == null || !context.enabled()) {
            return;
        }
        server.log("INFO Disabling " + plugin.getName() + " v" + context.description().getVersion());
        context.enabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable failure) {
            server.log("SEVERE Error occurred while disabling " + plugin.getName() + ": " + failure);
            failure.printStackTrace();
        }
        callEvent(new PluginDisableEvent(plugin));
        server.ticker().cancelMain(plugin, true);
        server.ticker().cancelAsync(plugin);
        server.services().unregisterAll(plugin);
        server.commands().unregister(plugin);
        HandlerList.unregisterAll(plugin);
    }

    private PluginContext contextOf(Plugin plugin) {
        for (PluginContext context : loaded) {
            if (context.plugin() == plugin) {
                return context;
            }
        }
        return null;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (PluginContext context : loaded) {
            if (context.description().getName().equalsIgnoreCase(name)) {
                return context.plugin();
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return loaded.stream().map(PluginContext::plugin).toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    // ---- events ------------------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This throws IllegalStateException, where Bukkit throws IllegalPluginAccessException for
        // a listener registered by a disabled plugin.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        methods.addAll(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.log("SEVERE " + plugin.getName() + " has an invalid event handler: " + method);
                continue;
            }
            method.setAccessible(true);
            Class<?> type = parameters[0];
            handlerList(type).register(new HandlerList.Registered(plugin, listener, type, annotation.priority(),
                    annotation.ignoreCancelled(), event -> invoke(method, listener, event, plugin)));
        }
    }

    /** The handler list of an event class: its own static getHandlerList, or the nearest superclass's. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> at = type; at != null && Event.class.isAssignableFrom(at); at = at.getSuperclass()) {
            try {
                Method method = at.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException notHere) {
                // Look in the superclass.
            } catch (ReflectiveOperationException broken) {
                throw new IllegalStateException("Cannot read the handler list of " + at.getName(), broken);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    private void invoke(Method method, Listener listener, Event event, Plugin plugin) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException failure) {
            server.log("SEVERE Could not pass event " + event.getEventName() + " to " + plugin.getName() + ": "
                    + failure.getCause());
            failure.getCause().printStackTrace();
        } catch (IllegalAccessException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public void callEvent(Event event) {
        // Only the synchronous case is checked: an asynchronous event called on the main thread
        // runs here, whereas Paper rejects it as one that may only be triggered asynchronously.
        if (!event.isAsynchronous() && !server.ticker().onMain()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (HandlerList.Registered handler : new ArrayList<>(event.getHandlers().handlers())) {
            if (!handler.type().isInstance(event)) {
                continue;
            }
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            handler.call().accept(event);
        }
    }
}
