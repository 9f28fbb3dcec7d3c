// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event;

/** Base of all events. Each concrete event has a static {@code getHandlerList()}. */
public abstract class Event {

    private final boolean async;

    /** A synchronous event (fired on the main thread). */
    protected Event() {
        this(false);
    }

    /** An event fired on the main thread ({@code false}) or on another thread ({@code true}). */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** The listeners of this event type. */
    public abstract HandlerList getHandlers();

    /** Whether the event is fired off the main thread. */
    public final boolean isAsynchronous() {
        return async;
    }

    /** Simple class name. */
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
