// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity takes damage from another. */
public final class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    /** The event for {@code damagee} hit by {@code damager}. */
    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    /** Who deals the damage. */
    public Entity getDamager() {
        return damager;
    }
}
