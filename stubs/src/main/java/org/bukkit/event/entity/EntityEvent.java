// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An event about an entity. */
public abstract class EntityEvent extends Event {

    /** The entity. */
    protected final Entity entity;

    /** The event for {@code entity}. */
    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    /** The entity. */
    public Entity getEntity() {
        return entity;
    }
}
