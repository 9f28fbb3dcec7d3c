/*
 * Routes the login-related player commands by label. build reads the configured aliases for each
 * command key, lower-cases them, keeps only those the owned filter accepts, and fills three
 * collections: secret labels with their handlers, labels allowed before login, and admin labels.
 * isSecretInvocation and allowedBeforeLogin answer for a typed label, and runSecret splits the
 * arguments and dispatches them. The handler methods are also called directly by PlayerCommand,
 * and recovery claims the auth state, runs off-thread and releases the state on the player's
 * scheduler.
 */
package net.lorletix.login.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.lorletix.login.LoginCore;
import net.lorletix.login.auth.Account;
import net.lorletix.login.auth.AttemptLimiter;
import net.lorletix.login.auth.AuthState;
import net.lorletix.login.auth.RecoveryService;

import org.bukkit.entity.Player;

/**
 * Comandi /login, /register, /changepassword, /2fa e /recover, con i nomi scelti nel config.
 *
 * Si gestiscono solo i nomi che il filtro passato a {@link #build} riconosce come propri.
 */
public final class AuthCommands {

    @FunctionalInterface
    private interface Handler {
        void run(Player player, String[] args);
    }

    private final LoginCore core;

    /**
     * Lower-case label to handler, for commands whose arguments carry a password or code.
     */
    private final Map<String, Handler> secret = new LinkedHashMap<>();
    /**
     * Lower-case labels usable before login.
     */
    private final Set<String> beforeLogin = new LinkedHashSet<>();
    /**
     * Lower-case admin labels; whether an invocation is secret depends on its arguments.
     */
    private final Set<String> adminLabels = new LinkedHashSet<>();

    /**
     * Set through admin(); while null, runSecret ignores admin labels.
     */
    private AdminCommand admin;
    /**
     * Accepts every label until build sets a filter.
     */
    private Predicate<String> owned = label -> true;

    public AuthCommands(LoginCore core) { this.core = core; }

    /**
     * With no argument it remembers the current device; otherwise the first word picks forget or
     * status, case-insensitively, and anything else shows usage.
     */
    public void remember(Player player, String[] args) {
        if (args.length == 0) {
            core.auth().rememberDevice(player);
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "forget" -> core.auth().forgetDevices(player);
            case "status", "info" -> core.auth().deviceStatus(player);
            default -> core.messages().send(player, "device.usage", "label", core.labels().label("remember"));
        }
    }

    public void admin(AdminCommand value) { this.admin = value; }

    /**
     * @param aliases       i nomi dei comandi, per chiave
     * @param owned         filtra i nomi gestiti davvero da questo plugin (null: tutti)
     */
    public void build(Map<String, List<String>> aliases, Predicate<String> owned) {
        // Clearing first means a repeated build keeps only the labels from the new alias map.
        secret.clear();
        beforeLogin.clear();
        adminLabels.clear();
        // The filter has to be set before register and owned run, because both test labels with
        // it.
        this.owned = owned == null ? label -> true : owned;
        register(aliases, "login", this::login, true);
        register(aliases, "register", this::register, true);
        // changepassword is secret but is not allowed before login.
        register(aliases, "changepassword", this::changePassword, false);
        register(aliases, "2fa", this::twoFactor, true);
        register(aliases, "recover", this::recover, true);
        // Chi non è ancora loggato può aprire il menu e uscire dall'account.
        for (String label : owned("loginmenu", aliases)) beforeLogin.add(label);
        for (String label : owned("logout", aliases)) beforeLogin.add(label);
        // Admin labels are not put in secret, so they count as secret only per invocation.
        adminLabels.addAll(owned("admin", aliases));
    }

    private void register(Map<String, List<String>> aliases, String key, Handler handler, boolean allowedBefore) {
        // If two keys share a label, the later registration's handler replaces the earlier one in
        // secret.
        for (String label : owned(key, aliases)) {
            secret.put(label, handler);
            if (allowedBefore) beforeLogin.add(label);
        }
    }

    private List<String> owned(String key, Map<String, List<String>> aliases) {
        List<String> out = new ArrayList<>();
        // A key missing from the map yields no labels; the filter always sees the lower-cased
        // label.
        for (String label : aliases.getOrDefault(key, List.of())) {
            String lower = label.toLowerCase(Locale.ROOT);
            if (owned.test(lower)) out.add(lower);
        }
        return out;
    }

    /** Vero se il comando porta un segreto (password, codice) e va gestito da questa classe. */
    public boolean isSecretInvocation(String label, String rest) {
        if (label == null) return false;
        String lower = label.toLowerCase(Locale.ROOT);
        // The label is lower-cased to match the stored keys, so LOGIN finds login.
        if (secret.containsKey(lower)) return true;
        // Per i comandi admin decide il contenuto degli argomenti.
        return adminLabels.contains(lower) && AdminCommand.carriesSecret(rest);
    }

    public boolean allowedBeforeLogin(String label) {
        return label != null && beforeLogin.contains(label.toLowerCase(Locale.ROOT));
    }

    public void runSecret(Player player, String label, String rest) {
        String lower = label.toLowerCase(Locale.ROOT);
        try {
            // A secret handler takes priority over an admin label with the same name.
            Handler handler = secret.get(lower);
            if (handler != null) {
                handler.run(player, split(rest));
                return;
            }
            // Altrimenti può essere un comando admin che porta un segreto.
            if (admin != null && adminLabels.contains(lower)) admin.handle(player, split(rest));
        } catch (Exception failure) {
            String id = core.errors().report(failure, "comando " + label);
            core.messages().send(player, "command.internal-error", "id", id);
        }
    }

    private static String[] split(String rest) {
        // Null or empty input gives no arguments; otherwise the text is split on single spaces, so
        // "a  b" gives "a", "" and "b".
        if (rest == null || rest.isEmpty()) return new String[0];
        return rest.split(" ");
    }

    public void login(Player player, String[] args) {
        if (args.length == 0) {
            // Senza password si ripete l'invito a loggarsi.
            AuthState state = core.auth().state(player);
            if (state != null) core.auth().prompt(player, state);
            else core.messages().send(player, "login.login-prompt", "label", core.labels().label("login"));
            return;
        }
        // The arguments are joined back with single spaces, so a password containing spaces
        // reaches login whole.
        core.auth().login(player, String.join(" ", args));
    }

    public void register(Player player, String[] args) {
        if (args.length == 0) {
            core.messages().send(player, "login.register-prompt",
                    "label", core.labels().label("register"),
                    "min", String.valueOf(core.auth().policy().minLength()));
            return;
        }
        String password = args[0];
        // A missing confirmation is passed as an empty string.
        String confirm = args.length > 1 ? args[1] : "";
        core.auth().register(player, password, confirm);
    }

    public void changePassword(Player player, String[] args) {
        if (args.length < 2) {
            core.messages().send(player, "password.change-usage",
                    "label", core.labels().label("changepassword"));
            return;
        }
        // Arguments after the second are ignored.
        core.auth().changePassword(player, args[0], args[1]);
    }

    /** {@code /2fa enable | confirm <codice> | disable <codice> | <codice>} */
    public void twoFactor(Player player, String[] args) {
        if (args.length == 0) {
            core.messages().send(player, "twofactor.usage", "label", core.labels().label("2fa"));
            return;
        }
        // Subcommands match case-insensitively; any other first word is handed to
        // core.auth().twoFactor as a code.
        String first = args[0].toLowerCase(Locale.ROOT);
        switch (first) {
            case "enable", "on" -> core.twoFactorFlow().begin(player);
            case "confirm" -> {
                if (args.length < 2) {
                    core.messages().send(player, "twofactor.usage", "label", core.labels().label("2fa"));
                    return;
                }
                core.twoFactorFlow().confirm(player, args[1]);
            }
            case "disable", "off" -> {
                if (args.length < 2) {
                    core.messages().send(player, "twofactor.disable-usage", "label", core.labels().label("2fa"));
                    return;
                }
                core.twoFactorFlow().disable(player, args[1]);
            }
            default -> core.auth().twoFactor(player, args[0]);
        }
    }

    /** {@code /recover <codice di recupero> <nuova password>} */
    public void recover(Player player, String[] args) {
        if (args.length < 2) {
            core.messages().send(player, "recovery.usage", "label", core.labels().label("recover"));
            return;
        }
        AuthState state = core.auth().state(player);
        if (state == null) {
            core.messages().send(player, "login.no-state");
            return;
        }
        // A state still CHECKING is busy, an authenticated player is pointed to changepassword,
        // and an unregistered one to register.
        if (state.stage() == AuthState.Stage.CHECKING) {
            core.messages().send(player, "login.busy");
            return;
        }

        if (state.authenticated()) {
            core.messages().send(player, "recovery.already-in",
                    "label", core.labels().label("changepassword"));
            return;
        }
        if (state.stage() == AuthState.Stage.NEEDS_REGISTER) {
            core.messages().send(player, "login.not-registered",
                    "label", core.labels().label("register"));
            return;
        }

        long now = System.currentTimeMillis();
        // The login limiter, keyed by address and name, also gates recovery; a lock and a
        // temporary wait get different messages.
        AttemptLimiter.Verdict verdict = core.auth().limiter().check(
                state.address(), player.getName(), now);
        if (!verdict.allowed()) {
            core.messages().send(player, verdict.locked() ? "login.locked" : "login.wait",
                    "time", core.messages().duration(player, verdict.waitMillis()));
            return;
        }
        // claim marks the state as in use, so a second recovery or login is refused as busy; both
        // the normal path and the failure path release it on the player's scheduler.
        if (!state.claim()) {
            core.messages().send(player, "login.busy");
            return;
        }

        String secretValue = args[0];
        String password = args[1];
        // Key and address are read here, on the calling thread, and passed into the async task.
        String key = state.accountKey();
        String address = state.address();
        core.scheduler().async(() -> {
            try {
                runRecovery(player, state, key, address, secretValue, password);
            } catch (Throwable failure) {
                String id = core.errors().report(failure, "recupero");
                core.scheduler().entity(player, () -> {
                    state.release();
                    if (player.isOnline()) core.messages().send(player, "command.internal-error", "id", id);
                });
            }
        });
    }

    private void runRecovery(Player player, AuthState state, String key, String address,
                             String secretValue, String password) {
        Account account = core.accounts().find(key);
        RecoveryService.Result result = core.recovery().redeem(account, secretValue, password, address);

        // Se non è un codice valido, il primo argomento può essere la risposta alla domanda di recupero.
        if (result == RecoveryService.Result.NO_CODE || result == RecoveryService.Result.WRONG) {
            RecoveryService.Result byQuestion = core.recovery().answer(account, secretValue, password, address);
            // The answer result replaces the code result unless it is also NO_CODE; a WRONG code
            // followed by a correct answer ends as OK.
            if (byQuestion != RecoveryService.Result.NO_CODE) result = byQuestion;
        }

        RecoveryService.Result outcome = result;
        core.scheduler().entity(player, () -> {
            state.release();
            if (!player.isOnline()) return;
            switch (outcome) {
                case OK -> {
                    core.messages().send(player, "recovery.done", "label", core.labels().label("login"));
                    // A successful recovery clears the failure count for this name.
                    core.auth().limiter().clearName(player.getName());
                }
                case BAD_PASSWORD -> core.messages().send(player, "password.too-short",
                        "min", String.valueOf(core.auth().policy().minLength()),
                        "max", String.valueOf(core.auth().policy().maxLength()));
                case EXPIRED -> core.messages().send(player, "recovery.expired");
                case FAILED -> core.messages().send(player, "recovery.failed");
                // Every other result, NO_CODE and WRONG included, is recorded as a failed attempt
                // for the address and name.
                default -> {
                    core.messages().send(player, "recovery.wrong");
                    core.auth().limiter().fail(address, player.getName(), System.currentTimeMillis());
                }
            }
        });
    }

    /** Dal comando /logout. */
    public void logout(Player player) { core.auth().logout(player); }

    /** Apre il menu grafico a chi deve ancora loggarsi. */
    public void openMenu(Player player) {
        if (!core.settings().guiAllowed()) {
            core.messages().send(player, "gui.disabled");
            return;
        }
        AuthState state = core.auth().state(player);
        if (state == null) {
            core.messages().send(player, "login.no-state");
            return;
        }
        if (!state.pending()) {
            core.messages().send(player, "login.already");
            return;
        }
        if (state.stage() == AuthState.Stage.CHECKING) {
            core.messages().send(player, "login.busy");
            return;
        }
        // A player at the two-factor step gets the 2fa prompt instead of the menu.
        if (state.stage() == AuthState.Stage.NEEDS_TWO_FACTOR) {
            core.messages().send(player, "twofactor.prompt", "label", core.labels().label("2fa"));
            return;
        }
        // Checked by UUID, so a second call does not open a duplicate menu.
        if (core.gui().isOpen(player.getUniqueId())) {
            core.messages().send(player, "gui.already-open");
            return;
        }
        core.gui().open(player);
    }
}
