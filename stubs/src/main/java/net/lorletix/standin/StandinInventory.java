// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots of items; a slot given null, air or an empty stack is empty (null). */
class StandinInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    StandinInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** Title shown when the menu opens. */
    Component title() {
        return title;
    }

    /** Viewers, changed by the player that opens or closes it. */
    List<HumanEntity> viewerList() {
        return viewers;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        // Stored as a copy, as a server does; what getItem returns then belongs to the slot.
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return List.copyOf(viewers);
    }
}
