// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A human's food level changes. */
public final class FoodLevelChangeEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The listeners of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private int level;

    /** The event for {@code entity} going to {@code level}. */
    public FoodLevelChangeEvent(HumanEntity entity, int level) {
        super(entity);
        this.level = level;
    }

    @Override
    public HumanEntity getEntity() {
        return (HumanEntity) entity;
    }

    /** The new level. */
    public int getFoodLevel() {
        return level;
    }

    /** Changes the new level. */
    public void setFoodLevel(int level) {
        this.level = level;
    }
}
