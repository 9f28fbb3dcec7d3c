// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** A view was closed. */
public final class InventoryCloseEvent extends InventoryEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The listeners of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /** The event for {@code view}. */
    public InventoryCloseEvent(InventoryView view) {
        super(view);
    }

    /** Who closed it. */
    public HumanEntity getPlayer() {
        return getView().getPlayer();
    }
}
