package net.lorletix.login.core.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.login.LoginCore;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base di ogni maschera del plugin: un inventario con un solo spettatore,
 * costruito da {@link #build()}, in cui ogni casella puo' avere un'azione.
 *
 * <p>L'inventario ha questa maschera come holder: cosi' {@link MenuManager}
 * riconosce i click che le appartengono e non lascia spostare niente.
 */
public abstract class Menu implements InventoryHolder {

    private final LoginCore core;

    /** Il giocatore che guarda la maschera. */
    protected final Player viewer;

    /** Actions by slot of the top inventory; rebuilt together with the items. */
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();

    /** Null until the first {@link #open()}. */
    private Inventory inventory;

    /** Time of the last click that ran an action, in epoch milliseconds. */
    private long lastClick;

    protected Menu(LoginCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    /** Titolo dell'inventario. */
    protected abstract Component title();

    /** Righe dell'inventario, da 1 a 6. */
    protected abstract int rows();

    /** Mette gli oggetti e le azioni nelle caselle. */
    protected abstract void build();

    /** Chiamato quando l'inventario di questa maschera si chiude, per qualunque motivo. */
    protected void onClose() {
    }

    /** Il giocatore che guarda la maschera. */
    public Player viewer() {
        return viewer;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Costruisce la maschera e la mostra allo spettatore. */
    public void open() {
        // A fresh inventory each time, so title and rows are read again.
        inventory = Bukkit.createInventory(this, rows() * 9, title());
        handlers.clear();
        build();
        viewer.openInventory(inventory);
    }

    /** Ricostruisce il contenuto nello stesso inventario, senza chiuderlo e riaprirlo. */
    public void refresh() {
        if (inventory == null) {
            return;
        }
        inventory.clear();
        handlers.clear();
        build();
    }

    /** Chiude l'inventario dello spettatore. */
    public void close() {
        // Closed at once, not a tick later: callers rely on onClose having run before they open
        // the next menu.
        viewer.closeInventory();
    }

    /** Riempie con il materiale indicato le caselle rimaste vuote. */
    protected void frame(Material material) {
        ItemStack filler = ItemBuilder.of(material).name(Component.text(" ")).hideAll().build();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack current = inventory.getItem(slot);
            if (current == null || current.getType() == Material.AIR) {
                inventory.setItem(slot, filler);
            }
        }
    }

    /** Mette un oggetto senza azione. */
    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    /** Mette un oggetto; un click su quella casella esegue l'azione con l'evento del click. */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        // A slot from the menu file that lies outside this inventory is left out instead of
        // breaking the whole menu.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, item);
        if (handler == null) {
            handlers.remove(slot);
        } else {
            handlers.put(slot, handler);
        }
    }

    /** Suono breve di conferma per lo spettatore. */
    protected void click() {
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
    }

    /** Suono breve di errore per lo spettatore. */
    protected void error() {
        viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
    }

    /**
     * Runs the action of the clicked slot, if there is one and the last action is at least the
     * click delay ago. The event is already cancelled by {@link MenuManager}.
     */
    void handle(InventoryClickEvent event) {
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Only clicks that would run an action count, so a click on the frame does not hold back
        // the next digit.
        if (now - lastClick < core.settings().clickDelayMillis()) {
            return;
        }
        lastClick = now;
        handler.accept(event);
    }
}
