// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: inventory, open menu, game mode. */
public interface HumanEntity extends LivingEntity, InventoryHolder {

    /** The own inventory, with armour and off-hand. */
    @Override
    PlayerInventory getInventory();

    /** Opens a menu; returns the view, or null if not opened. */
    InventoryView openInventory(Inventory inventory);

    /** Closes the open menu, if any. */
    void closeInventory();

    /** The open view (the own crafting view when no menu is open). */
    InventoryView getOpenInventory();

    /** Game mode. */
    GameMode getGameMode();

    /** Sets the game mode. */
    void setGameMode(GameMode mode);
}
