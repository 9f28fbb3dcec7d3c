/*
 * Runs the two-step enabling of two-factor login for each player, and its disabling. begin checks
 * the feature, permission, licence and login state, then on an async task fetches the account and
 * asks the service for a new secret and backup codes. It keeps them in the pending map for ten
 * minutes and returns to the player's scheduler to show the secret with a copy button. confirm
 * takes that pending entry, verifies the code off-thread through the service, and only on success
 * drops the entry and lists the backup codes. purge drops expired entries.
 */
package net.lorletix.login.auth;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.login.LoginCore;
import net.lorletix.login.core.text.Buttons;

import org.bukkit.entity.Player;

/**
 * I due passi dell'attivazione del 2FA: /2fa enable genera il segreto e lo mostra,
 * /2fa confirm conferma con un codice, accende il flag e mostra i codici di recupero.
 *
 * Il segreto resta in memoria finché non è confermato e scade dopo dieci minuti.
 */
public final class TwoFactorFlow {

    private final LoginCore core;

    /**
     * Unconfirmed setup for one player: the secret and the plain backup codes, with expiresAt as
     * an epoch-millisecond deadline.
     */
    private record Pending(String secret, List<String> backupCodes, long expiresAt) {}

    /**
     * Keyed by player UUID. It is written from the async task in begin and removed from entity
     * tasks and other callers, so it must tolerate access from several threads.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public TwoFactorFlow(LoginCore core) { this.core = core; }

    public void begin(Player player) {
        if (!core.settings().twoFactorEnabled()) {
            core.messages().send(player, "twofactor.disabled");
            return;
        }
        if (!player.hasPermission("shadowlogin.twofactor")) {
            core.messages().send(player, "command.no-permission", "perm", "shadowlogin.twofactor");
            return;
        }
        if (!core.license().require(player, "twofactor.feature")) return;
        if (!core.auth().authenticated(player)) {
            core.messages().send(player, "login.not-logged-in");
            return;
        }
        // The account key is read here, before the async task starts, and only the string is
        // passed in.
        String key = core.auth().state(player).accountKey();
        core.scheduler().async(() -> {
            Account account = core.accounts().find(key);
            if (account == null) return;
            if (account.hasTwoFactor()) {
                core.scheduler().entity(player, () ->
                        core.messages().send(player, "twofactor.already-on", "label", core.labels().label("2fa")));
                return;
            }
            TwoFactorService.Setup setup = core.twoFactor().begin(account);
            // A repeated begin overwrites any earlier pending setup, so only the newest secret can
            // be confirmed; a setup started at 1_000_000 ms expires at 1_600_000 ms.
            pending.put(player.getUniqueId(), new Pending(
                    setup.secret(), setup.backupCodes(), System.currentTimeMillis() + 10 * 60_000L));
            // Output goes through the entity scheduler, and the online check skips it if the
            // player left during the lookup.
            core.scheduler().entity(player, () -> {
                if (!player.isOnline()) return;
                core.messages().send(player, "twofactor.setup-header");
                String copyLabel = core.messages().rawOrNull(core.messages().localeTagOf(player), "twofactor.copy-button");
                String tip = core.messages().rawOrNull(core.messages().localeTagOf(player), "twofactor.copy-tip");
                // The button carries the raw secret; a missing translation falls back to a
                // built-in label, while the tip may stay null.
                player.sendMessage(core.messages().parse(Buttons.copy(
                        copyLabel == null ? "&a[ COPIA ]" : copyLabel, setup.secret(), tip)));
                core.messages().send(player, "twofactor.setup-secret", "secret", Base32.grouped(setup.secret()));
                core.messages().send(player, "twofactor.setup-confirm", "label", core.labels().label("2fa"));
            });
        });
    }

    public void confirm(Player player, String code) {
        Pending prepared = pending.get(player.getUniqueId());
        // A missing or expired entry is removed and the player is told to start again; the
        // comparison is strict, so an entry is still valid at exactly expiresAt.
        if (prepared == null || prepared.expiresAt() < System.currentTimeMillis()) {
            pending.remove(player.getUniqueId());
            core.messages().send(player, "twofactor.no-setup", "label", core.labels().label("2fa"));
            return;
        }
        if (!core.auth().authenticated(player)) {
            core.messages().send(player, "login.not-logged-in");
            return;
        }
        String key = core.auth().state(player).accountKey();
        core.scheduler().async(() -> {
            Account account = core.accounts().find(key);
            // A missing account counts as a failed confirmation.
            boolean ok = account != null && core.twoFactor().confirm(
                    account, prepared.secret(), code, prepared.backupCodes());
            core.scheduler().entity(player, () -> {
                if (!player.isOnline()) return;
                // On a wrong code the pending entry stays, so the player can retry until it
                // expires.
                if (!ok) {
                    core.messages().send(player, "twofactor.wrong-code");
                    return;
                }
                // The entry is dropped only after success, and the plain backup codes are shown
                // this one time from it.
                pending.remove(player.getUniqueId());
                core.messages().send(player, "twofactor.enabled");
                core.messages().send(player, "twofactor.backup-header");
                for (String backup : prepared.backupCodes()) {
                    core.messages().send(player, "twofactor.backup-entry", "code", backup);
                }
                core.messages().send(player, "twofactor.backup-footer");
            });
        });
    }

    public void disable(Player player, String code) {
        if (!core.auth().authenticated(player)) {
            core.messages().send(player, "login.not-logged-in");
            return;
        }
        String key = core.auth().state(player).accountKey();
        core.scheduler().async(() -> {
            Account account = core.accounts().find(key);
            if (account == null || !account.hasTwoFactor()) {
                core.scheduler().entity(player, () ->
                        core.messages().send(player, "twofactor.not-on"));
                return;
            }
            TwoFactorService.Result result = core.twoFactor().verify(account, code);
            // The code goes through the full verify, so a backup code is also accepted and
            // consumed, and a TOTP step already used is refused; disable runs only if verification
            // passed.
            boolean off = result.ok() && core.twoFactor().disable(account);
            core.scheduler().entity(player, () -> {
                if (!player.isOnline()) return;
                core.messages().send(player, off ? "twofactor.disabled-now" : "twofactor.wrong-code");
            });
        });
    }

    /** Pulisce i segreti che l'utente non ha mai confermato. */
    public void purge() {
        long now = System.currentTimeMillis();
        // Removes only entries whose deadline has already passed.
        pending.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
    }

    public void forget(UUID uuid) { pending.remove(uuid); }
}
