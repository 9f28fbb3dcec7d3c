package net.lorletix.login.core.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Ascolta gli inventari delle {@link Menu}: dentro una maschera niente si
 * sposta, un click su una casella con un'azione la esegue, e la chiusura
 * avvisa la maschera.
 */
public final class MenuManager implements Listener {

    /** Click in una maschera: annullato sempre, poi l'azione della casella. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory() is the top inventory, so a click in the player's own inventory below a
        // menu is cancelled too: shift-clicks from there would otherwise move items in.
        if (!(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        event.setCancelled(true);
        menu.handle(event);
    }

    /** Trascinamenti in una maschera: mai permessi. */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }

    /** Chiusura di una maschera: la maschera fa pulizia. */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu) {
            menu.onClose();
        }
    }
}
