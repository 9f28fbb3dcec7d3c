/*
 * Handles the admin command: a base permission check, then routing by the first argument to one
 * method per subcommand. Storage work (lookups, saves, revocations, export/import) runs on the
 * scheduler's async thread, and the result is sent back through the global scheduler. Destructive
 * actions go through ask/confirm. ask parks the action in the pending map under the sender's key
 * plus a random token, and the confirm or cancel subcommand consumes it within two minutes. purge
 * drops stale entries, and carriesSecret lets callers keep password or license-key command lines
 * out of logs.
 */
package net.lorletix.login.command;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.login.LoginCore;
import net.lorletix.login.auth.Account;
import net.lorletix.login.auth.AccountRepository;
import net.lorletix.login.auth.IdentityPolicy;
import net.lorletix.login.auth.PasswordHasher;
import net.lorletix.login.auth.PasswordPolicy;
import net.lorletix.login.auth.PremiumService;
import net.lorletix.login.core.command.CommandCtx;
import net.lorletix.login.core.command.ShadowCommand;
import net.lorletix.login.core.text.Buttons;
import net.lorletix.login.core.text.Text;
import net.lorletix.login.export.AccountExporter;
import net.lorletix.login.license.License;
import net.lorletix.login.license.LicenseKey;
import net.lorletix.login.license.Limits;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /shadowlogin} — all administration from one place. Destructive operations
 * (unregister, full trust revocation, 2FA disable, import) need confirmation.
 */
public final class AdminCommand extends ShadowCommand {

    /**
     * Core object through which every service is reached: messages, accounts, scheduler, auth,
     * license and settings.
     */
    private final LoginCore login;

    /**
     * A confirmation waiting for its button. It holds the token, the deferred action, the rendered
     * plain-text prompt and an absolute expiry in epoch milliseconds.
     */
    private record Pending(String token, Runnable action, String describe, long expiresAt) {}
    /**
     * Keyed by "<sender key>:<token>", so a token resolves only for the sender it was issued to.
     * It is a concurrent map so that puts, removes and purge can come from different threads.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Shared day/month/year hour:minute formatter in the server's default zone. when() and the
     * trusted-device list both use it.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    public AdminCommand(LoginCore login) {
        // Registers under "shadowlogin" with three aliases and the base admin permission.
        super(login, "shadowlogin");
        this.login = login;
        aliases("slogin", "shadowauth", "slg");
        permission("shadowlogin.admin");
        description("Amministrazione di ShadowLogin");
    }

    /** Checks the base permission, routes the subcommand and turns failures into messages. */
    public void handle(CommandSender sender, String[] args) {
        // The base permission is checked before any routing. Each subcommand may additionally
        // demand its own node.
        if (!sender.hasPermission("shadowlogin.admin")) {
            login.messages().send(sender, "command.no-permission", "perm", "shadowlogin.admin");
            return;
        }
        // A CommandFailure with a null message key is swallowed silently. Any other exception goes
        // to the error reporter, and its returned id is shown to the sender so it can be matched
        // with the logged report.
        try {
            dispatch(sender, args);
        } catch (CommandFailure f) {
            if (f.messageKey() != null) {
                login.messages().send(sender, f.messageKey(), f.placeholders());
            }
        } catch (Exception e) {
            String id = login.errors().report(e, "comando shadowlogin");
            login.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    /** Routes through the same dispatcher as {@link #handle}. */
    @Override
    protected void run(CommandCtx ctx) {
        // Both entry points share the same routing, so a subcommand behaves the same whichever
        // path invoked it.
        dispatch(ctx.sender(), ctx.args());
    }

    private void dispatch(CommandSender sender, String[] args) {
        // Lowercased with Locale.ROOT so matching does not depend on the server locale. No
        // arguments gives "" and therefore the help text.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "", "help", "?" -> help(sender);
            case "info" -> info(sender, args);
            case "status", "stats" -> status(sender);
            case "accounts", "account" -> accounts(sender, args);
            case "unregister" -> unregister(sender, args);
            case "setpassword", "password" -> setPassword(sender, args);
            case "resetpassword", "recovery" -> resetPassword(sender, args);
            case "forcelogin" -> forceLogin(sender, args);
            case "logout" -> logout(sender, args);
            case "session" -> session(sender, args);
            case "2fa" -> twoFactor(sender, args);
            case "trust", "devices" -> trust(sender, args);
            case "premium" -> premium(sender, args);
            case "history" -> history(sender, args);
            case "antibot" -> antibot(sender, args);
            case "export" -> export(sender, args);
            case "import" -> importAccounts(sender, args);
            case "reload" -> reload(sender);
            case "license" -> license(sender, args);
            // confirm and cancel share one method; the boolean decides whether the pending action
            // runs or is just dropped.
            case "confirm" -> confirm(sender, args, true);
            case "cancel" -> confirm(sender, args, false);
            default -> login.messages().send(sender, "admin.unknown-subcommand",
                    "label", login.labels().label("admin"));
        }
    }

    private void noPermission(CommandSender sender, String node) {
        login.messages().send(sender, "command.no-permission", "perm", node);
    }

    // ------------------------------------------------------------------ overview

    private void help(CommandSender sender) {
        login.messages().send(sender, "admin.help", "label", login.labels().label("admin"));
    }

    private void status(CommandSender sender) {
        // Online and waiting counts are read on the calling thread. Only the account count, which
        // hits storage, is computed off-thread, and it falls back to 0 when no repository is
        // available.
        int online = Bukkit.getOnlinePlayers().size();
        int waiting = login.limbo().size();
        login.scheduler().async(() -> {
            int accounts = login.accounts() == null ? 0 : login.accounts().count();
            // Back on the main thread to send the result.
            login.scheduler().global(() -> printStatus(sender, accounts, online, waiting));
        });
    }

    private void printStatus(CommandSender sender, int accounts, int online, int waiting) {
        // Lines go out in a fixed order: header, counts, auth totals, anti-bot, premium, license
        // tier/state, storage (or "-" without a database), then each settings summary line sent
        // raw with a colour prefix.
        login.messages().send(sender, "admin.status-header");
        login.messages().send(sender, "admin.status-line",
                "accounts", String.valueOf(accounts),
                "online", String.valueOf(online),
                "waiting", String.valueOf(waiting));
        login.messages().send(sender, "admin.status-auth",
                "logins", String.valueOf(login.auth().logins()),
                "registrations", String.valueOf(login.auth().registrations()),
                "failures", String.valueOf(login.auth().failures()));
        login.messages().send(sender, "admin.status-antibot", "value", antiBotSummary(sender));
        login.messages().send(sender, "admin.status-premium", "value", premiumSummary(sender));
        login.messages().send(sender, "admin.status-license", "value",
                login.license().tier().name() + " / " + login.license().state().name());
        login.messages().send(sender, "admin.status-storage", "value",
                login.database() == null ? "-" : login.database().description());
        for (String line : login.settings().summary()) {
            login.messages().sendRaw(sender, "&8 - &7" + line);
        }
    }

    private void info(CommandSender sender, String[] args) {
        // A name is required. findByName may return several accounts, and each is printed as a
        // full block.
        if (args.length < 2) {
            login.messages().send(sender, "admin.usage-info", "label", login.labels().label("admin"));
            return;
        }
        String name = args[1];
        login.scheduler().async(() -> {
            List<Account> found = login.accounts().findByName(name);
            login.scheduler().global(() -> {
                if (found.isEmpty()) {
                    login.messages().send(sender, "admin.no-account", "name", name);
                    return;
                }
                for (Account a : found) {
                    login.messages().send(sender, "admin.info-header", "name", a.name());
                    login.messages().send(sender, "admin.info-key", "value", a.key());
                    // A missing UUID prints "-". Dates go through when() and IPs through safe(),
                    // so empty values also show "-".
                    login.messages().send(sender, "admin.info-uuid", "value",
                            a.uuid() == null ? "-" : a.uuid());
                    login.messages().send(sender, "admin.info-registered",
                            "when", when(a.registeredAt()), "ip", safe(a.registeredIp()));
                    login.messages().send(sender, "admin.info-last-login",
                            "when", when(a.lastLoginAt()), "ip", safe(a.lastIp()));
                    login.messages().send(sender, "admin.info-premium",
                            "value", yesNo(sender, a.premium()));
                    login.messages().send(sender, "admin.info-2fa", "value", onOff(sender, a.hasTwoFactor()));
                    login.messages().send(sender, "admin.info-question", "value",
                            a.hasQuestion() ? login.messages().text(sender, "common.set") : "-");
                    // The cost shown is read back out of the stored hash itself, not from current
                    // settings, so older hashes show the cost they were made with.
                    login.messages().send(sender, "admin.info-hash", "cost",
                            String.valueOf(PasswordHasher.costOf(a.passwordHash())));
                }
            });
        });
    }

    private void accounts(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowlogin.admin.accounts")) {
            noPermission(sender, "shadowlogin.admin.accounts");
            return;
        }
        // The page comes from parse(): a non-number gives 1 and numbers are clamped to at least 1.
        int page = args.length > 1 ? parse(args[1], 1) : 1;
        final int PER_PAGE = 10;
        login.scheduler().async(() -> {
            int total = login.accounts().count();
            // Offset is (page-1)*10; for example page 3 reads rows from offset 20, i.e. entries
            // 21–30.
            List<Account> rows = login.accounts().page((page - 1) * PER_PAGE, PER_PAGE);
            login.scheduler().global(() -> {
                login.messages().send(sender, "admin.accounts-header",
                        "page", String.valueOf(page),
                        "pages", String.valueOf(Math.max(1, (total + PER_PAGE - 1) / PER_PAGE)),
                        "total", String.valueOf(total));
                for (Account a : rows) {
                    login.messages().send(sender, "admin.accounts-entry",
                            "name", a.name(), "date", when(a.registeredAt()),
                            "premium", a.premium() ? "*" : " ");
                }
            });
        });
    }

    // ------------------------------------------------------------------ account operations

    private void unregister(CommandSender sender, String[] args) {
        // Unregistering is gated on the password node, not on a node of its own.
        if (!sender.hasPermission("shadowlogin.admin.password")) {
            noPermission(sender, "shadowlogin.admin.password");
            return;
        }
        if (args.length < 2) {
            login.messages().send(sender, "admin.usage-unregister", "label", login.labels().label("admin"));
            return;
        }
        String name = args[1];
        // Nothing is deleted until the same sender presses confirm within two minutes. The lambda
        // below is only stored by ask.
        ask(sender, "admin.confirm-unregister", Map.of("name", name), () ->
                login.scheduler().async(() -> {
                    int removed = 0;
                    // Every account matching the name is deleted. removed counts successful
                    // deletes, and the history entry is OK when at least one went.
                    for (Account a : login.accounts().findByName(name)) {
                        if (login.accounts().delete(a.key())) removed++;
                    }
                    login.auth().history(System.currentTimeMillis(), null, name, "-",
                            "UNREGISTER", removed > 0 ? "OK" : "FAIL", sender.getName());
                    // Copied into an effectively final local so the main-thread lambda can capture
                    // it.
                    int total = removed;
                    login.scheduler().global(() -> {
                        login.messages().send(sender,
                                total > 0 ? "admin.unregistered" : "admin.no-account", "name", name);
                        // A player online under exactly that name is kicked, on the main thread,
                        // only when something was actually removed.
                        Player online = Bukkit.getPlayerExact(name);
                        if (online != null && total > 0) {
                            login.auth().kick(online, "admin.kicked-unregistered");
                        }
                    });
                }));
    }

    private void setPassword(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowlogin.admin.password")) {
            noPermission(sender, "shadowlogin.admin.password");
            return;
        }
        if (args.length < 3) {
            login.messages().send(sender, "admin.usage-setpassword", "label", login.labels().label("admin"));
            return;
        }
        String name = args[1];
        String password = args[2];

        // The admin sets the password too: same policy, and revocation of the old devices
        // (otherwise those who were using the compromised password remain inside).
        PasswordPolicy.Result check = login.auth().policy().check(password, name);
        // The failure message receives both min and max so whichever policy key is chosen can fill
        // in the bounds.
        if (!check.ok()) {
            login.messages().send(sender, check.messageKey(),
                    "min", String.valueOf(login.auth().policy().minLength()),
                    "max", String.valueOf(login.auth().policy().maxLength()));
            return;
        }
        login.scheduler().async(() -> {
            List<Account> found = login.accounts().findByName(name);
            if (found.isEmpty()) {
                login.scheduler().global(() -> login.messages().send(sender, "admin.no-account", "name", name));
                return;
            }
            // The hash is computed once and reused for every matching account.
            String hash = login.auth().hasher().hash(password);
            boolean saved = false;
            for (Account a : found) {
                // Each account gets the new hash and a cleared session (empty token, 0). The
                // non-short-circuit |= makes every save run, and saved is true if any of them
                // succeeded.
                saved |= login.accounts().save(a.withPassword(hash).withSession("", 0));
            }
            boolean done = saved;
            int devicesGone = 0;
            // Devices are revoked only after a successful save, and the counts are summed across
            // all matching accounts.
            if (done) {
                for (Account a : found) devicesGone += login.auth().revokeDevices(a.key());
            }
            // Recorded WITHOUT the password: it does not go into the history.
            login.auth().history(System.currentTimeMillis(), null, name, "-",
                    "SETPASSWORD", done ? "OK" : "FAIL", sender.getName());
            // The staff report carries the two names only, never the password.
            login.control().report("staff", sender.getName() + " changed the password of " + name);
            int removed = devicesGone;
            login.scheduler().global(() -> {
                login.messages().send(sender,
                        done ? "admin.password-set" : "admin.no-account", "name", name);
                // The revocation line is added only when at least one device was removed.
                if (removed > 0) {
                    login.messages().send(sender, "admin.trust-revoked", "name", name,
                            "count", String.valueOf(removed));
                }
            });
        });
    }

    private void resetPassword(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowlogin.admin.password")) {
            noPermission(sender, "shadowlogin.admin.password");
            return;
        }
        if (args.length < 2) {
            login.messages().send(sender, "admin.usage-resetpassword", "label", login.labels().label("admin"));
            return;
        }
        String name = args[1];
        login.scheduler().async(() -> {
            List<Account> found = login.accounts().findByName(name);
            if (found.isEmpty()) {
                login.scheduler().global(() -> login.messages().send(sender, "admin.no-account", "name", name));
                return;
            }
            // Only the first matching account receives a recovery code, even when several share
            // the name.
            Account account = found.get(0);
            String code = login.recovery().issue(account, sender.getName());
            // Also trusted devices: those who lost the password must not stay inside.
            int trustGone = login.auth().revokeDevices(account.key());
            login.control().report("staff", sender.getName() + " issued a recovery code for " + name);
            login.scheduler().global(() -> {
                if (code == null) {
                    login.messages().send(sender, "admin.recovery-failed", "name", name);
                    return;
                }
                login.messages().send(sender, "admin.recovery-code",
                        "name", account.name(), "code", code,
                        "minutes", String.valueOf(login.settings().staffCodeMillis() / 60_000L),
                        "label", login.labels().label("recover"));
                if (trustGone > 0) {
                    login.messages().send(sender, "admin.trust-revoked",
                            "name", account.name(), "count", String.valueOf(trustGone));
                }
            });
        });
    }

    private void trust(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowlogin.admin.trust")) {
            noPermission(sender, "shadowlogin.admin.trust");
            return;
        }
        if (args.length < 2) {
            login.messages().send(sender, "admin.usage-trust", "label", login.labels().label("admin"));
            return;
        }
        String name = args[1];
        // "revoca" is the word the revoke button sends.
        boolean revoke = args.length > 2 && switch (args[2].toLowerCase(Locale.ROOT)) {
            case "revoca", "revoke", "reset" -> true;
            default -> false;
        };

        if (revoke) {
            // The revoke form needs confirmation. History records TRUST/REVOKE whatever the count,
            // and an empty lookup reports no-account instead.
            ask(sender, "admin.confirm-trust", Map.of("name", name), () ->
                    login.scheduler().async(() -> {
                        int removed = 0;
                        List<Account> found = login.accounts().findByName(name);
                        for (Account a : found) {
                            removed += login.auth().revokeDevices(a.key());
                        }
                        login.auth().history(System.currentTimeMillis(), null, name, "-",
                                "TRUST", "REVOKE", sender.getName());
                        int total = removed;
                        login.scheduler().global(() -> login.messages().send(sender,
                                found.isEmpty() ? "admin.no-account" : "admin.trust-revoked",
                                "name", name, "count", String.valueOf(total)));
                    }));
            return;
        }

        login.scheduler().async(() -> {
            List<Account> found = login.accounts().findByName(name);
            if (found.isEmpty()) {
                login.scheduler().global(() -> login.messages().send(sender, "admin.no-account", "name", name));
                return;
            }
            // We collect the devices of ALL the found accounts.
            List<AccountRepository.DeviceRow> rows = new ArrayList<>();
            // Devices of every same-named account are merged into one list, so the header count
            // covers them all.
            for (Account a : found) rows.addAll(login.devices().of(a.key()));

            login.scheduler().global(() -> {
                login.messages().send(sender, "admin.trust-header",
                        "name", name, "count", String.valueOf(rows.size()));
                for (AccountRepository.DeviceRow row : rows) {
                    // A null IP shows "?". Timestamps go straight through WHEN, without the "-"
                    // substitution that when() applies.
                    login.messages().send(sender, "admin.trust-line",
                            "ip", row.lastIp() == null ? "?" : row.lastIp(),
                            "created", WHEN.format(Instant.ofEpochMilli(row.createdAt())),
                            "expires", WHEN.format(Instant.ofEpochMilli(row.expiresAt())));
                }
                // The button is added only when there is something to revoke and the viewer's
                // locale defines its text. The name is escaped before it is embedded in the
                // command the button runs.
                if (!rows.isEmpty()) {
                    // Button that runs the revoke form of this command, with the configured label.
                    String button = login.messages().rawOrNull(
                            login.messages().localeTagOf(sender), "admin.trust-revoke-button");
                    if (button != null) {
                        Component revokeLine = login.messages().parse(
                                Buttons.run(button, "/" + login.labels().raw("admin")
                                                + " trust " + Text.escape(name) + " revoca",
                                        login.messages().rawOrNull(
                                                login.messages().localeTagOf(sender), "admin.trust-revoke-tip")));
                        sender.sendMessage(revokeLine);
                    }
                }
            });
        });
    }

    // ------------------------------------------------------------------ online players

    private void forceLogin(CommandSender sender, String[] args) {
        // The target must be online. When pending() is false the player is already authenticated
        // and nothing is forced.
        Player target = target(sender, args);
        if (target == null) return;
        if (!login.auth().pending(target)) {
            login.messages().send(sender, "admin.already-in", "name", target.getName());
            return;
        }
        login.auth().forceLogin(target, sender);
        login.messages().send(sender, "admin.forced", "name", target.getName());
        // Forced logins are reported to staff under the admin's name.
        login.control().report("staff", sender.getName() + " manually logged in " + target.getName());
    }

    private void logout(CommandSender sender, String[] args) {
        Player target = target(sender, args);
        if (target == null) return;
        // Logout is applied to the online target with no confirmation step.
        login.auth().logout(target);
        login.messages().send(sender, "admin.logged-out", "name", target.getName());
    }

    private void session(CommandSender sender, String[] args) {
        // The name is the third word (args[2]); the second word is not inspected, and tab
        // completion offers "clear" there.
        if (args.length < 3) {
            login.messages().send(sender, "admin.usage-session", "label", login.labels().label("admin"));
            return;
        }
        String name = args[2];
        login.scheduler().async(() -> {
            List<Account> found = login.accounts().findByName(name);
            for (Account a : found) {
                // Every matching account is saved with an empty session token and 0. Save results
                // are not checked: any only means the name was found.
                login.accounts().save(a.withSession("", 0));
            }
            boolean any = !found.isEmpty();
            login.scheduler().global(() -> login.messages().send(sender,
                    any ? "admin.session-cleared" : "admin.no-account", "name", name));
        });
    }

    private void twoFactor(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowlogin.admin.password")) {
            noPermission(sender, "shadowlogin.admin.password");
            return;
        }
        if (args.length < 3) {
            login.messages().send(sender, "admin.usage-2fa", "label", login.labels().label("admin"));
            return;
        }
        // The name is the third word; completion offers "disable" as the second.
        String name = args[2];
        ask(sender, "admin.confirm-2fa", Map.of("name", name), () ->
                login.scheduler().async(() -> {
                    boolean done = false;
                    for (Account a : login.accounts().findByName(name)) {
                        // disable runs on every matching account, and done is true if any call
                        // returned true.
                        done |= login.twoFactor().disable(a);
                    }
                    boolean result = done;
                    // The staff report is sent whether or not anything was disabled.
                    login.control().report("staff", sender.getName() + " disabled two-factor for " + name);
                    login.scheduler().global(() -> login.messages().send(sender,
                            result ? "admin.2fa-disabled" : "admin.no-account", "name", name));
                }));
    }

    private void premium(CommandSender sender, String[] args) {
        if (args.length < 2) {
            login.messages().send(sender, "admin.usage-premium", "label", login.labels().label("admin"));
            return;
        }
        // "premium refresh Steve" gives refresh=true and name Steve; "premium Steve" gives name
        // Steve; "premium refresh" alone gives null and the usage text.
        boolean refresh = args[1].equalsIgnoreCase("refresh");
        String name = refresh ? (args.length > 2 ? args[2] : null) : args[1];
        if (name == null) {
            login.messages().send(sender, "admin.usage-premium", "label", login.labels().label("admin"));
            return;
        }
        login.scheduler().async(() -> {
            // Forgetting first makes the following lookup bypass the cached verdict; fromCache in
            // the result reflects that.
            if (refresh) login.premium().forget(name);
            PremiumService.Verdict v = login.premium().lookup(name);
            login.scheduler().global(() -> login.messages().send(sender, "admin.premium-result",
                    "name", name,
                    "premium", v.premium() ? "si" : "no",
                    "uuid", v.uuid() == null ? "-" : v.uuid(),
                    "offline", IdentityPolicy.offlineUuid(name).toString(),
                    "cache", v.fromCache() ? "si" : "no"));
        });
    }

    private void history(CommandSender sender, String[] args) {
        String name = args.length > 1 ? args[1] : null;
        // Without the loginHistory limit, the in-memory history is printed at once and filtered by
        // name in printHistory. Otherwise the repository query runs async with the name (possibly
        // null) and a limit of 20, and no further filter is applied.
        if (!login.license().limits().loginHistory()) {
            login.messages().send(sender, "admin.history-memory");
            printHistory(sender, login.auth().memoryHistory(), name);
            return;
        }
        login.scheduler().async(() -> {
            List<AccountRepository.HistoryRow> rows = login.accounts().historyOf(name, 20);
            login.scheduler().global(() -> printHistory(sender, rows, null));
        });
    }

    private void printHistory(CommandSender sender,
                              List<AccountRepository.HistoryRow> rows, String onlyName) {
        login.messages().send(sender, "admin.history-header");
        int shown = 0;
        for (AccountRepository.HistoryRow row : rows) {
            // The name filter is case-insensitive and applies only when a name was given.
            if (onlyName != null && !onlyName.equalsIgnoreCase(row.name())) continue;
            login.messages().send(sender, "admin.history-entry",
                    "date", when(row.time()), "name", safe(row.name()),
                    "ip", safe(row.ip()), "action", safe(row.action()),
                    "result", safe(row.result()));
            // Pre-increment: the loop stops right after the 20th printed entry.
            if (++shown >= 20) break;
        }
        // "Empty" is also shown when rows existed but the filter excluded all of them.
        if (shown == 0) login.messages().send(sender, "admin.history-empty");
    }

    private void antibot(CommandSender sender, String[] args) {
        if (args.length < 2) {
            login.messages().send(sender, "admin.antibot-status", "value", antiBotSummary(sender));
            return;
        }
        // No argument or an unknown word just shows the status. on/strict enters strict mode
        // stamped with the current time and a reason naming the sender; off/normal leaves it.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "on", "strict" -> {
                login.antiBot().enterStrict(System.currentTimeMillis(),
                        "acceso da " + sender.getName());
                login.messages().send(sender, "admin.antibot-on");
            }
            case "off", "normal" -> {
                login.antiBot().leaveStrict();
                login.messages().send(sender, "admin.antibot-off");
            }
            default -> login.messages().send(sender, "admin.antibot-status",
                    "value", antiBotSummary(sender));
        }
    }

    // ------------------------------------------------------------------ export / import

    private void export(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowlogin.admin.export")) {
            noPermission(sender, "shadowlogin.admin.export");
            return;
        }
        // With no file name, a name is built from the current epoch milliseconds.
        String file = args.length > 1 ? args[1] : "account-" + System.currentTimeMillis() + ".csv";
        // fileIn confines the path to the export folder and returns null for anything outside it.
        File target = fileIn(file);
        if (target == null) {
            login.messages().send(sender, "admin.bad-path", "name", file);
            return;
        }
        // The started message is sent before the async export. Afterwards the written count and
        // each problem are shown, with problems escaped and coloured red.
        login.messages().send(sender, "admin.export-started");
        login.scheduler().async(() -> {
            AccountExporter.Report report = login.exporter().export(target);
            login.scheduler().global(() -> {
                login.messages().send(sender, "admin.export-done",
                        "count", String.valueOf(report.written()), "file", target.getName());
                for (String problem : report.problems()) {
                    login.messages().sendRaw(sender, "&c " + Text.escape(problem));
                }
            });
        });
    }

    private void importAccounts(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadowlogin.admin.export")) {
            noPermission(sender, "shadowlogin.admin.export");
            return;
        }
        if (args.length < 2) {
            login.messages().send(sender, "admin.usage-import", "label", login.labels().label("admin"));
            return;
        }
        File source = fileIn(args[1]);
        if (source == null) {
            login.messages().send(sender, "admin.bad-path", "name", args[1]);
            return;
        }
        // Import needs confirmation; "started" is sent only once the sender has confirmed.
        ask(sender, "admin.confirm-import", Map.of("file", source.getName()), () -> {
            login.messages().send(sender, "admin.import-started");
            login.scheduler().async(() -> {
                AccountExporter.Report report = login.exporter().importFrom(source);
                login.scheduler().global(() -> {
                    login.messages().send(sender, "admin.import-done",
                            "written", String.valueOf(report.written()),
                            "skipped", String.valueOf(report.skipped()),
                            "failed", String.valueOf(report.failed()));
                    for (String problem : report.problems()) {
                        login.messages().sendRaw(sender, "&c " + Text.escape(problem));
                    }
                });
            });
        });
    }

    /** The file inside the {@code export/} folder — never outside it. */
    private File fileIn(String name) {
        // Null or blank names are rejected before any path is built.
        if (name == null || name.isBlank()) return null;
        File folder = login.configs().folder("export");
        File candidate = new File(folder, name);
        // The canonical path must remain inside the folder: no ../ trickery.
        try {
            // The trailing separator makes the prefix check exact, so a sibling such as
            // "export2/x" does not pass. A name resolving to the folder itself, such as ".", is
            // rejected too, because its canonical path lacks the separator.
            String base = folder.getCanonicalPath() + File.separator;
            String real = candidate.getCanonicalPath();
            return real.startsWith(base) ? candidate : null;
        } catch (Exception e) {
            // Any failure while resolving canonical paths rejects the name.
            return null;
        }
    }

    // ------------------------------------------------------------------ license / reload

    private void license(CommandSender sender, String[] args) {
        // License actions have their own node. claim and activate need the key as the third word,
        // and activate returns its result synchronously.
        if (!sender.hasPermission("shadowlogin.admin.license")) {
            login.messages().send(sender, "command.no-permission", "perm", "shadowlogin.admin.license");
            return;
        }
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (action) {
            case "claim" -> {
                if (args.length < 3) {
                    login.messages().send(sender, "license.claim-usage", "label", login.labels().label("admin"));
                    return;
                }
                login.license().claim(sender, args[2]);
            }
            case "activate" -> {
                if (args.length < 3) {
                    login.messages().send(sender, "license.activate-usage", "label", login.labels().label("admin"));
                    return;
                }
                LicenseKey.Result result = login.license().activate(args[2]);
                if (result.ok()) {
                    login.messages().send(sender, "license.activate-ok",
                            "licence", result.license().describe());
                } else {
                    login.messages().send(sender, "license.activate-failed", "reason", result.status().name());
                }
            }
            case "refresh" -> {
                login.license().reload();
                login.messages().send(sender, "license.refreshed");
            }
            default -> {
                login.messages().send(sender, "license.info-header");
                login.messages().send(sender, "license.info-tier",
                        "tier", login.license().tier().name(), "state", login.license().state().name());
                // The license may be null, in which case "-" is shown; the key is only ever shown
                // masked.
                License license = login.license().license();
                login.messages().send(sender, "license.info-licence",
                        "value", license == null ? "-" : license.describe());
                login.messages().send(sender, "license.info-key", "key", login.license().maskedKey());
                login.messages().send(sender, "license.info-fingerprint",
                        "value", login.license().fingerprint());
                login.messages().send(sender, "license.info-limits",
                        "accounts", Limits.describe(
                                login.license().limits().maxAccounts()));
            }
        }
    }

    // ------------------------------------------------------------------ dangerous-action shield

    /** Sends a confirmation button. The operation runs only if the same sender presses it. */
    private void ask(CommandSender sender, String messageKey,
                     Map<String, String> placeholders, Runnable action) {
        // The token is the first 8 characters of a random UUID, i.e. its leading hex group.
        String token = UUID.randomUUID().toString().substring(0, 8);
        // Placeholders flattened into name/value pairs for the message API.
        List<Object> args = new ArrayList<>();
        // For example {name=Steve} becomes ["name", "Steve"].
        placeholders.forEach((k, v) -> { args.add(k); args.add(v); });
        // The prompt is rendered once in the sender's locale and stored as plain text with the
        // entry.
        String describe = login.messages().plain(login.messages().render(sender, messageKey, args.toArray()));

        // The expiry is now plus 120000 ms, two minutes. The key ties the token to this sender, as
        // key() defines it.
        pending.put(key(sender) + ":" + token,
                new Pending(token, action, describe, System.currentTimeMillis() + 120_000L));

        login.messages().send(sender, messageKey, args.toArray());

        // The buttons run the confirm / cancel subcommands with this token.
        String tag = login.messages().localeTagOf(sender);
        // Built-in labels are used when the locale lacks the button texts; the tooltips may be
        // null.
        String yes = login.messages().rawOrNull(tag, "common.button.confirm");
        String no = login.messages().rawOrNull(tag, "common.button.cancel");
        // Each button runs the admin label followed by confirm or cancel and the token, both
        // joined into one line separated by two spaces.
        Component line = login.messages().parse(
                Buttons.run(yes == null ? "&a&l[ CONFERMA ]" : yes,
                        login.labels().label("admin") + " confirm " + token,
                        login.messages().rawOrNull(tag, "common.button.confirm-tip")) + "  "
                        + Buttons.run(no == null ? "&c&l[ ANNULLA ]" : no,
                        login.labels().label("admin") + " cancel " + token,
                        login.messages().rawOrNull(tag, "common.button.cancel-tip")));
        sender.sendMessage(line);
    }

    private void confirm(CommandSender sender, String[] args, boolean yes) {
        // A missing token is treated the same as an expired one.
        if (args.length < 2) {
            login.messages().send(sender, "admin.confirm-expired");
            return;
        }
        // The entry is removed before expiry is checked, so each token works at most once, and an
        // expired token is discarded on its first use. Cancel consumes the entry the same way.
        Pending found = pending.remove(key(sender) + ":" + args[1]);
        if (found == null || found.expiresAt() < System.currentTimeMillis()) {
            login.messages().send(sender, "admin.confirm-expired");
            return;
        }
        if (!yes) {
            login.messages().send(sender, "admin.cancelled");
            return;
        }
        // The action runs on the thread handling confirm; the stored actions themselves move
        // storage work to the async scheduler.
        found.action().run();
    }

    private static String key(CommandSender sender) {
        // Players are keyed by UUID; every non-player sender shares the "console" key and so each
        // other's tokens.
        return sender instanceof Player p ? p.getUniqueId().toString() : "console";
    }

    // ------------------------------------------------------------------ reload

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("shadowlogin.reload")) {
            login.messages().send(sender, "command.no-permission", "perm", "shadowlogin.reload");
            return;
        }
        // Order matters: settings are read from the freshly loaded main config, so configs load
        // first, then messages, auth and anti-bot.
        login.configs().load();
        login.settings().load(login.configs().main());
        login.messages().load();
        login.auth().reload();
        login.antiBot().reload();

        // Problems are those collected by the config loader; each is escaped before being sent
        // raw.
        List<String> problems = login.configs().problems();
        login.messages().send(sender, "admin.reloaded", "problems", String.valueOf(problems.size()));
        for (String problem : problems) {
            login.messages().sendRaw(sender, "&c " + Text.escape(problem));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Resolves the target of player commands: it must be online. */
    private Player target(CommandSender sender, String[] args) {
        if (args.length < 2) {
            login.messages().send(sender, "admin.usage-player", "label", login.labels().label("admin"));
            return null;
        }
        // An exact-name lookup among online players. Callers simply return on null because the
        // message has already been sent.
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            login.messages().send(sender, "command.unknown-player", "name", args[1]);
            return null;
        }
        return player;
    }

    private static int parse(String raw, int fallback) {
        // For example "4" gives 4, "0" and "-5" give 1, and "abc" gives the fallback.
        try { return Math.max(1, Integer.parseInt(raw)); } catch (NumberFormatException e) { return fallback; }
    }

    private static String when(long millis) {
        // Zero or negative timestamps mean "never" and print "-".
        return millis <= 0 ? "-" : WHEN.format(Instant.ofEpochMilli(millis));
    }

    private static String safe(String value) {
        // Null and blank both print "-".
        return value == null || value.isBlank() ? "-" : value;
    }

    // ------------------------------------------------------------------ tab completion

    /**
     * Completes the subcommand, then its first argument: online player names where a name is
     * expected, fixed words elsewhere.
     */
    @Override
    protected List<String> complete(CommandCtx ctx, int arg, String partial) {
        // Position 0 returns the full subcommand list unfiltered by partial; only position 1 gets
        // further suggestions.
        if (arg == 0) {
            return List.of("reload", "help", "status", "info", "accounts", "license",
                    "premium", "history", "antibot", "forcelogin", "logout", "session", "2fa",
                    "resetpassword", "setpassword", "unregister", "trust", "export", "import");
        }
        String sub = ctx.args().length > 0 ? ctx.args()[0].toLowerCase(Locale.ROOT) : "";
        if (arg != 1) {
            return List.of();
        }
        return switch (sub) {
            // These subcommands take a player name first, so current online names are offered.
            case "info", "unregister", "resetpassword", "forcelogin", "logout", "premium",
                    "history", "trust" -> {
                List<String> names = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    names.add(p.getName());
                }
                yield names;
            }
            case "session" -> List.of("clear");
            case "2fa" -> List.of("disable");
            case "antibot" -> List.of("on", "off", "status");
            case "license" -> List.of("claim", "activate", "refresh");
            default -> List.of();
        };
    }


    // ------------------------------------------------------------------ localised words

    private String yesNo(CommandSender viewer, boolean value) {
        // Localised yes/no for the viewer; the premium lookup output uses fixed words instead.
        return login.messages().text(viewer, value ? "common.yes" : "common.no");
    }

    private String onOff(CommandSender viewer, boolean value) {
        // Localised on/off for the viewer, used for the 2FA line.
        return login.messages().text(viewer, value ? "common.on" : "common.off");
    }

    /** The anti-bot state, as a sentence: mode, recent connections, how many it refused. */
    private String antiBotSummary(CommandSender viewer) {
        // When anti-bot is disabled, only the "off" text is returned. Otherwise strict mode
        // includes its remaining time, formatted for the viewer.
        if (!login.settings().antiBotEnabled()) {
            return login.messages().text(viewer, "admin.antibot-off");
        }
        String state = login.antiBot().strict()
                ? login.messages().text(viewer, "admin.antibot-strict",
                "time", login.messages().duration(viewer, login.antiBot().strictLeft()))
                : login.messages().text(viewer, "admin.antibot-normal");
        return login.messages().text(viewer, "admin.antibot-summary",
                "mode", state,
                "recent", String.valueOf(login.antiBot().recentConnections()),
                "refused", String.valueOf(login.antiBot().refused()));
    }

    /** Premium lookups, as a sentence — and, only when any were refused for load, how many. */
    private String premiumSummary(CommandSender viewer) {
        // The "skipped" sentence is appended only when load refusals are above zero.
        if (!login.settings().premiumEnabled()) {
            return login.messages().text(viewer, "admin.premium-off");
        }
        String base = login.messages().text(viewer, "admin.premium-summary",
                "lookups", String.valueOf(login.premium().lookups()),
                "cached", String.valueOf(login.premium().cacheHits()),
                "failed", String.valueOf(login.premium().failures()));
        long refused = login.premium().refusedForLoad();
        return refused > 0 ? base + login.messages().text(viewer, "admin.premium-skipped",
                "skipped", String.valueOf(refused)) : base;
    }

    // ------------------------------------------------------------------ maintenance

    public void purge() {
        // Drops entries that were never confirmed or cancelled; used entries are already removed
        // by confirm.
        long now = System.currentTimeMillis();
        pending.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
    }

    /** Whether an admin command line carries a password or license key and so must stay out of logs. */
    public static boolean carriesSecret(String rest) {
        // Input is trimmed and lowercased. "SetPassword Steve x" and "license activate KEY" match;
        // "password" needs a trailing space, and "license" alone does not match.
        if (rest == null || rest.isBlank()) return false;
        String s = rest.trim().toLowerCase(Locale.ROOT);
        return s.startsWith("setpassword") || s.startsWith("password ")
                || s.startsWith("license activate") || s.startsWith("license claim");
    }
}
