// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.inventory;

/**
 * A player's own inventory: slots 0-35 storage, 36-39 armour (boots, leggings, chestplate,
 * helmet), 40 off-hand. {@link #getContents()} and {@link #clear()} cover all 41.
 */
public interface PlayerInventory extends Inventory {

    /** The four armour slots, boots first. */
    ItemStack[] getArmorContents();

    /** Sets the four armour slots, boots first. */
    void setArmorContents(ItemStack[] items);

    /** The off-hand item, or null. */
    ItemStack getItemInOffHand();

    /** Sets the off-hand item. */
    void setItemInOffHand(ItemStack item);
}
