// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A click in an open view. Raw slots count the top inventory first, then the player's own. */
public final class InventoryClickEvent extends InventoryEvent implements Cancellable {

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

    private final int rawSlot;

    /** The event for a click on {@code rawSlot}. */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    /** Who clicked. */
    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    /** The slot in the whole view. */
    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        int top = getView().getTopInventory().getSize();
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    /** The inventory that was clicked, or null outside both. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) {
            return null;
        }
        int top = getView().getTopInventory().getSize();
        return rawSlot < top ? getView().getTopInventory() : getView().getBottomInventory();
    }
}
