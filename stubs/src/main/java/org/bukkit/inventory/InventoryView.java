// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: a menu on top, his own inventory below. */
public interface InventoryView {

    /** The menu (or the own crafting grid when no menu is open). */
    Inventory getTopInventory();

    /** The player's own inventory. */
    Inventory getBottomInventory();

    /** The viewer. */
    HumanEntity getPlayer();
}
