package net.lorletix.login.limbo;

import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.login.LoginCore;
import net.lorletix.login.api.event.PlayerAuthenticateEvent;
import net.lorletix.login.auth.AuthService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * External access gate: decides at pre-login, then starts the login flow on join.
 */
public final class ConnectionListener implements Listener {

    private final LoginCore core;
    /**
     * The join broadcast, parked until the player authenticates.
     */
    private final Map<UUID, Component> heldJoinMessages = new ConcurrentHashMap<>();

    public ConnectionListener(LoginCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // LOW runs ahead of NORMAL and higher listeners, so a later listener can still deny a
        // player admitted here; one already denied is left alone.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        if (!core.enabled()) return;

        String address = addressOf(event);
        AuthService.Decision decision;
        try {
            // The cookie is handed over as a supplier, so it is read only if the decision asks for
            // it.
            decision = core.auth().decide(event.getUniqueId(),
                    event.getName(), address, () -> core.devices().readCookie(event.getConnection()));
        } catch (Exception failure) {
            // A failed check does not lock the player out.
            core.errors().report(failure, "controllo alla connessione");
            core.auth().remember(event.getUniqueId(), null);
            return;
        }

        if (!decision.allowed()) {
            Component message = core.messages().renderDefault(decision.messageKey(), decision.placeholders());
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message);
            return;
        }

        // Only an allowed connection is reported to the anti-bot.
        core.antiBot().opened(address);
        // Hand the verdict across the pre-login/sync boundary.
        core.auth().remember(event.getUniqueId(), decision);
    }

    private String addressOf(AsyncPlayerPreLoginEvent event) {
        // The raw address is used unless forwarding is configured; a null falls back to the event
        // address, and if both are null every such player shares the string "?".
        InetAddress chosen = core.settings().useForwardedAddress()
                ? event.getAddress() : event.getRawAddress();
        if (chosen == null) chosen = event.getAddress();
        return chosen == null ? "?" : chosen.getHostAddress();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!core.enabled()) return;
        // Held messages are keyed by UUID and leave the map only on authentication or quit.
        if (core.settings().hideJoinMessageUntilLogin()) {
            // Keep the message instead of discarding it: it is broadcast
            // once the player has logged in.
            Component message = event.joinMessage();
            if (message != null) heldJoinMessages.put(player.getUniqueId(), message);
            event.joinMessage(null);
        }
        core.auth().onJoin(player);
    }

    /** Broadcast the held join message once the player has logged in. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAuthenticated(PlayerAuthenticateEvent event) {
        // Removing rather than reading means the message is broadcast at most once; players with
        // nothing held return here.
        Component held = heldJoinMessages.remove(event.getPlayer().getUniqueId());
        if (held == null) return;

        Bukkit.getServer().sendMessage(held);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // A held entry still present at quit means the player never authenticated.
        if (heldJoinMessages.remove(player.getUniqueId()) != null) {
            // His join was never announced, so his leaving is not announced either.
            event.quitMessage(null);
        }
        core.twoFactorFlow().forget(player.getUniqueId());
        core.auth().onQuit(player);
    }
}
