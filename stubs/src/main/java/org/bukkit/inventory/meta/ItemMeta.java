// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;

/** Name, lore and flags of an item. */
public interface ItemMeta extends Cloneable {

    /** The custom name, or null. */
    Component displayName();

    /** Sets the custom name; null for none. */
    void displayName(Component name);

    /** The lore lines, or null. */
    List<Component> lore();

    /** Sets the lore lines; null for none. */
    void lore(List<Component> lines);

    /** Hides parts of the tooltip. */
    void addItemFlags(ItemFlag... flags);

    /** The hidden parts. */
    Set<ItemFlag> getItemFlags();

    /** A copy. */
    ItemMeta clone();
}
