// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** The handlers registered for one event type, in priority order. */
public final class HandlerList {

    /** Every handler list created, so a plugin's handlers can be dropped from all of them. */
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    /** A list for one event type; kept in a static field of the event class. */
    public HandlerList() {
        ALL.add(this);
    }

    /**
     * One registered handler: it runs for events that are instances of {@code type} (a handler for
     * a subclass registers in the list of the class that declares the list).
     */
    public record Registered(Plugin plugin, Listener listener, Class<?> type, EventPriority priority,
                             boolean ignoreCancelled, Consumer<Event> call) {
    }

    /** Adds a handler, keeping the list in priority order (stable for equal priority). */
    public synchronized void register(Registered handler) {
        List<Registered> sorted = new ArrayList<>(handlers);
        sorted.add(handler);
        sorted.sort(Comparator.comparing(Registered::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    /** The handlers in priority order. */
    public List<Registered> handlers() {
        return handlers;
    }

    /** Drops every handler of a plugin from every list. */
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.handlers.removeIf(handler -> handler.plugin() == plugin);
        }
    }

    /** Drops every handler of a listener from every list. */
    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.handlers.removeIf(handler -> handler.listener() == listener);
        }
    }
}
