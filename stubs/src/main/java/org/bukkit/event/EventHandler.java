// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method: one parameter, the event. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    /** When it runs among the handlers of the same event. */
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether it is skipped for an event already cancelled. */
    boolean ignoreCancelled() default false;
}
