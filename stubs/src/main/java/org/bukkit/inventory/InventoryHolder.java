// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.inventory;

/** Owner of an inventory; menus use their own holder to recognise their inventory. */
public interface InventoryHolder {

    /** The inventory. */
    Inventory getInventory();
}
