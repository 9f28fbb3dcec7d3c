package net.lorletix.login.limbo;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.lorletix.login.LoginCore;
import net.lorletix.login.auth.AuthState;
import net.lorletix.login.core.gui.Menu;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Holds pending players: their chat and commands wait for the login, they stay near the point
 * they are held at, and they cannot touch the world. Also keeps every command that carries a
 * password or code out of the server's command handling, for every player.
 *
 * <p>Chat and commands follow the auth state ({@code AuthService.pending}). The rest follows the
 * freeze too ({@code LimboService.inLimbo}): a player whose items were snapshotted stays frozen
 * until they are given back, even in the short wait after an automatic login.
 */
public final class LimboListener implements Listener {

    private final LoginCore core;

    public LimboListener(LoginCore core) {
        this.core = core;
    }

    // ---- commands ------------------------------------------------------------

    /**
     * Runs before every other listener, so the text of a command with a secret is taken away
     * before anything else can read or record it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String line = event.getMessage();
        if (line.startsWith("/")) line = line.substring(1);
        // The label is everything up to the first space; the rest goes on untouched, because
        // runSecret splits it itself.
        int space = line.indexOf(' ');
        String label = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);

        if (core.commands().isSecretInvocation(label, rest)) {
            // Cancelled, so the server neither runs nor logs it; we run it ourselves.
            event.setCancelled(true);
            core.commands().runSecret(player, label, rest);
            return;
        }
        if (!core.auth().pending(player) || core.commands().allowedBeforeLogin(label)) return;
        event.setCancelled(true);
        remind(player);
    }

    // ---- chat ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!core.auth().pending(player)) return;
        event.setCancelled(true);
        // Chat arrives off the player's thread; the prompt may open the keypad, so it goes back
        // there.
        core.scheduler().entity(player, () -> {
            if (player.isOnline()) remind(player);
        });
    }

    // ---- movement ------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!held(player)) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        // Turning the head is free.
        if (to == null || (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ())) return;
        Location anchor = core.limbo().anchor(player);
        double radius = core.settings().limboRadius();
        boolean beyond = to.getWorld() != anchor.getWorld()
                || to.distanceSquared(anchor) > radius * radius;
        if (!beyond) return;
        // Put back where the step started rather than on the anchor: until his snapshot is on
        // disk, LimboService leaves the player where he stood, and so does this.
        event.setTo(from);
    }

    // ---- the world -----------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (held(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // A drop after the snapshot would be given back again on login.
        if (held(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player && held(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // The plugin's own menus are handled by MenuManager; the keypad must stay usable.
        if (event.getInventory().getHolder() instanceof Menu) return;
        if (event.getWhoClicked() instanceof Player player && held(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && held(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamageDealt(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (damager instanceof Player player && held(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (event.getEntity() instanceof Player player && held(player)) event.setCancelled(true);
    }

    // ---- helpers -------------------------------------------------------------

    /** Pending, or still frozen with his items held by limbo. */
    private boolean held(Player player) {
        return core.auth().pending(player) || core.limbo().inLimbo(player.getUniqueId());
    }

    /** The same prompt the reminders send, for the stage the player is at. */
    private void remind(Player player) {
        AuthState state = core.auth().state(player);
        if (state != null) core.auth().prompt(player, state);
    }
}
