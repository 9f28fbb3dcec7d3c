package net.lorletix.login.core.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Costruisce gli oggetti delle maschere: materiale, quantita', nome,
 * descrizione e nessun dettaglio tecnico in vista.
 */
public final class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    private ItemBuilder(ItemStack item) {
        this.item = item;
        this.meta = item.getItemMeta();
    }

    /** Un oggetto singolo del materiale indicato. */
    public static ItemBuilder of(Material material) {
        return of(material, 1);
    }

    /** Una pila del materiale indicato. */
    public static ItemBuilder of(Material material, int amount) {
        return new ItemBuilder(new ItemStack(material, amount));
    }

    /** Nome mostrato sull'oggetto. */
    public ItemBuilder name(Component name) {
        if (meta != null) {
            meta.displayName(upright(name));
        }
        return this;
    }

    /** Righe di descrizione sotto il nome. */
    public ItemBuilder lore(List<Component> lines) {
        if (meta != null) {
            List<Component> upright = new ArrayList<>(lines.size());
            for (Component line : lines) {
                upright.add(upright(line));
            }
            meta.lore(upright);
        }
        return this;
    }

    /** Nasconde attributi, incantesimi e gli altri dettagli del client. */
    public ItemBuilder hideAll() {
        if (meta != null) {
            meta.addItemFlags(ItemFlag.values());
        }
        return this;
    }

    /** L'oggetto finito. */
    public ItemStack build() {
        // Air has no meta; it is handed back as it is.
        if (meta != null) {
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The client draws custom names and lore in italics unless told otherwise; the texts of the
     * menu file decide their own style, so italics stay off unless they ask for them.
     */
    private static Component upright(Component text) {
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
