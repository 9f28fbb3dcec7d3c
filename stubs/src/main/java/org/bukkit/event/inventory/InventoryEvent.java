// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event about an open menu. */
public abstract class InventoryEvent extends Event {

    private final InventoryView view;

    /** The event for {@code view}. */
    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    /** The menu (top inventory of the view). */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    /** The view. */
    public InventoryView getView() {
        return view;
    }
}
