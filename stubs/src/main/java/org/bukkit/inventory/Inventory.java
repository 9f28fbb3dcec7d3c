// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;

/** Slots of items. An empty slot holds null. */
public interface Inventory {

    /** Number of slots. */
    int getSize();

    /** The item in a slot, or null. */
    ItemStack getItem(int index);

    /** Puts an item (null or air for none) into a slot. */
    void setItem(int index, ItemStack item);

    /** A copy of all slots. */
    ItemStack[] getContents();

    /** Replaces the slots from the start of the array; the rest are emptied. */
    void setContents(ItemStack[] items);

    /** Empties every slot. */
    void clear();

    /** The owner given at creation, or null. */
    InventoryHolder getHolder();

    /** Who has it open. */
    List<HumanEntity> getViewers();
}
