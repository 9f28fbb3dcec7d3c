// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 41 slots: 0-35 storage, 36-39 armour (boots first), 40 off-hand. */
final class StandinPlayerInventory extends StandinInventory implements PlayerInventory {

    private static final int ARMOUR = 36;
    private static final int OFF_HAND = 40;

    StandinPlayerInventory(Player owner) {
        super(owner, 41, Component.text("Inventory"));
    }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        ItemStack[] armour = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            armour[i] = getItem(ARMOUR + i);
        }
        return armour;
    }

    @Override
    public synchronized void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            setItem(ARMOUR + i, items != null && i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
