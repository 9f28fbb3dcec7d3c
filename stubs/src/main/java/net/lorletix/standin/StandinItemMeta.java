// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

/** Item meta: name, lore, flags. */
public final class StandinItemMeta implements ItemMeta {

    private Component name;
    private List<Component> lore;
    private final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    /** Empty meta. */
    public StandinItemMeta() {
    }

    @Override
    public Component displayName() {
        return name;
    }

    @Override
    public void displayName(Component value) {
        this.name = value;
    }

    @Override
    public List<Component> lore() {
        // In this stub, lore that was set to an empty list comes back as an empty list, whereas
        // Paper's item meta returns null when the lore is empty.
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<Component> lines) {
        this.lore = lines == null ? null : new ArrayList<>(lines);
    }

    @Override
    public void addItemFlags(ItemFlag... values) {
        Collections.addAll(flags, values);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public StandinItemMeta clone() {
        StandinItemMeta copy = new StandinItemMeta();
        copy.name = name;
        copy.lore(lore);
        copy.flags.addAll(flags);
        return copy;
    }
}
