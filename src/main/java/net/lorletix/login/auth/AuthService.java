/*
 * Decides at pre-login which auth stage a joining player starts in, using the stored account, the
 * anti-bot check, the premium lookup, the identity rules and the settings. It then carries that
 * decision to the join and drives password login, second factor, registration, password change,
 * logout, forced login and trusted devices. Pre-login results wait in pendingDecisions, keyed by
 * UUID, until onJoin takes them; from then on each player has an AuthState in states until onQuit
 * removes it. Account reads, writes and hashing run on the async scheduler and return to the
 * player's entity thread, with AuthState.claim and release allowing one action in flight per
 * player. Every successful path ends in complete, which marks the state authenticated, saves the
 * last login and session, fires PlayerAuthenticateEvent and records history.
 */
package net.lorletix.login.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.lorletix.login.LoginCore;
import net.lorletix.login.Settings;
import net.lorletix.login.antibot.AntiBotService;
import net.lorletix.login.api.event.PlayerAuthenticateEvent;
import net.lorletix.login.core.text.Buttons;
import net.lorletix.login.license.Limits;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The single place where the auth rules live: who needs to log in, who is
 * allowed further, and how accounts change.
 */
public final class AuthService {

    /**
     * Every call for settings, stores, scheduler, messages, license and logging goes through this.
     * Settings are therefore read fresh on each use, except the hasher, policy and limiter, which
     * reload rebuilds.
     */
    private final LoginCore core;

    /** What the pre-login check decided, ready to apply on join. */
    public record Decision(boolean allowed, String messageKey, Object[] placeholders, AuthState.Stage stage,
                           String accountKey, boolean premiumSession, boolean premiumName,
                           PlayerAuthenticateEvent.Kind kind, String address) {

        /**
         * A refusal keeps stage CHECKING and carries no account key, kind or address. apply only
         * reads messageKey and placeholders from it, because allowed is false.
         */
        static Decision deny(String messageKey, Object... placeholders) {
            return new Decision(false, messageKey, placeholders, AuthState.Stage.CHECKING, null, false, false, null, null);
        }

        /**
         * Placeholders are always an empty array here. kind may be null, which apply reports as
         * SESSION when the stage is AUTHENTICATED.
         */
        static Decision allow(AuthState.Stage stage, String accountKey, boolean premiumSession,
                              boolean premiumName, PlayerAuthenticateEvent.Kind kind, String address) {
            return new Decision(true, null, new Object[0], stage, accountKey, premiumSession, premiumName, kind, address);
        }
    }

    /**
     * One AuthState per online player, created in onJoin and removed in onQuit. It is a concurrent
     * map because async tasks, tick, purge and revokeDevices read it off the player's thread.
     */
    private final Map<UUID, AuthState> states = new ConcurrentHashMap<>();
    /**
     * Pre-login results waiting for the join. remember fills it, onJoin consumes it, and purge
     * drops entries older than two minutes using pendingAt.
     */
    private final Map<UUID, Decision> pendingDecisions = new ConcurrentHashMap<>();
    /**
     * Epoch millis at which each pending decision was stored. remember, onJoin, onQuit and purge
     * keep it in step with pendingDecisions.
     */
    private final Map<UUID, Long> pendingAt = new ConcurrentHashMap<>();
    /**
     * Newest-first list of at most 50 history rows. It is guarded by synchronizing on the list
     * itself, because history is called from async tasks as well as player threads.
     */
    private final List<AccountRepository.HistoryRow> recentHistory = new ArrayList<>();

    /**
     * Rebuilt on every reload, so a changed hash cost applies to hashes made afterwards. A login
     * can upgrade older hashes through needsRehash.
     */
    private PasswordHasher hasher;
    private PasswordPolicy policy;
    /**
     * Replaced only when one of its six limits changes. A reload with the same limits therefore
     * keeps the counted failures and locks.
     */
    private AttemptLimiter limiter;

    /**
     * Running totals since construction, exposed by the three query methods. They are atomics
     * because async tasks and player threads both increment them.
     */
    private final AtomicLong logins = new AtomicLong();
    private final AtomicLong registrations = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();

    public AuthService(LoginCore core) {
        this.core = core;
        // Builds the hasher, policy and limiter before any decide or login call can use them.
        reload();
    }

    public void reload() {
        Settings settings = core.settings();
        hasher = new PasswordHasher(settings.hashCost());
        policy = new PasswordPolicy(settings.minLength(), settings.maxLength(), settings.requireLetterAndDigit(),
                settings.forbidNameAsPassword(), settings.forbiddenPasswords());
        // The limiter is null only on the first call, from the constructor. Otherwise the live
        // limiter is kept when the six configured values match.
        AttemptLimiter current = limiter;
        if (current == null || !current.sameSettings(settings.maxAttempts(), settings.attemptWindowMillis(),
                settings.backoffBaseMillis(), settings.backoffMaxMillis(),
                settings.lockAfterAttempts(), settings.lockMillis())) {
            limiter = new AttemptLimiter(settings.maxAttempts(), settings.attemptWindowMillis(),
                    settings.backoffBaseMillis(), settings.backoffMaxMillis(),
                    settings.lockAfterAttempts(), settings.lockMillis());
        }
    }

    public PasswordHasher hasher() {
        return hasher;
    }

    public PasswordPolicy policy() {
        return policy;
    }

    public AttemptLimiter limiter() {
        return limiter;
    }

    /** Decides, at the pre-login stage, what should happen to this player. */
    public Decision decide(UUID uuid, String name, String address) {
        // Without a device supplier, the trusted-device branch of decide is skipped.
        return decide(uuid, name, address, null);
    }

    /**
     * Same decision, but also able to accept a trusted-device token, which is
     * only read from the supplier when it could be used.
     */
    public Decision decide(UUID uuid, String name, String address, Supplier<String> device) {
        // One timestamp serves the anti-bot check, session validity and premium account creation,
        // so all three judge the same instant.
        long now = System.currentTimeMillis();
        // Runs before any early return, so it happens for denied players too.
        core.limbo().preload(uuid);

        Settings settings = core.settings();
        // The key comes from the identity mode, the UUID and the name. The same key is used for
        // the lookup, for premium account creation and in the returned Decision.
        String key = IdentityPolicy.key(settings.identityMode(), uuid, name);
        Account account = core.accounts().find(key);

        // The anti-bot check is told whether the account exists. A refusal ends here with its own
        // message key, before any premium lookup is made.
        AntiBotService.Decision bot = core.antiBot().check(address, name, account != null, now);
        if (!bot.allowed()) {
            return Decision.deny(bot.messageKey());
        }

        // When premium support is off, no lookup is made and a verdict with premium false and no
        // UUID is used.
        PremiumService.Verdict verdict = settings.premiumEnabled() ? core.premium().lookup(name) : new PremiumService.Verdict(false, null, true, false);
        // authenticated is true only when the session check accepts this UUID for the name and
        // premium mode is AUTO. The check considers online mode, proxy trust and the looked-up
        // UUID. Any other premium mode makes every later premium branch fail.
        boolean authenticated = PremiumService.sessionAuthenticated(Bukkit.getOnlineMode(),
                settings.trustProxyAuthentication(), uuid, name, verdict.uuidOrNull()) && settings.premiumMode() == Settings.PremiumMode.AUTO;
        // Whether the license grants automatic premium login. It gates the premium branches for
        // both existing and new accounts.
        boolean premiumAllowed = core.license().feature("Il riconoscimento degli account ufficiali",
                core.license().limits().premiumAutoLogin());

        // A name the lookup marks premium, but without an authenticated session, cannot take a
        // fresh account while name protection is on.
        if (account == null && verdict.premium() && !authenticated && settings.protectNames()) {
            return Decision.deny("login.protected-name");
        }

        if (account != null) {
            // Compares the stored UUID with the arriving one under the identity mode. Only
            // UUID_MISMATCH changes the flow here.
            IdentityPolicy.Match match = IdentityPolicy.match(settings.identityMode(), account.uuid(), uuid);
            if (match == IdentityPolicy.Match.UUID_MISMATCH) {
                switch (settings.onUuidMismatch()) {
                    // A refusal is logged with both UUIDs and reported to the control channel
                    // before the player is denied.
                    case DENY -> {
                        core.logger().warning("Identificativo diverso per il nome " + name + " (atteso "
                                + account.uuid() + ", arrivato " + uuid + "): connessione rifiutata. "
                                + "Vedi identity.on-uuid-mismatch.");
                        core.control().report("identity", "UUID mismatch for " + name + " from " + address);
                        return Decision.deny("login.uuid-mismatch");
                    }
                    // Forces a password login even where a premium, session or device shortcut
                    // would have applied, and skips the rest of decide.
                    case ASK_PASSWORD -> {
                        return Decision.allow(AuthState.Stage.NEEDS_LOGIN, key, false, verdict.premium(), null, address);
                    }
                    // Rewrites the stored UUID to the arriving one and falls through to the normal
                    // checks. The local account variable still holds the record read before the
                    // save.
                    case ALLOW -> core.accounts().save(account.withUuid(uuid.toString()));
                }
            }
        }

        // A null or blank hash marks a passwordless account, such as one made by
        // createPremiumAccount. It is entered only through an authenticated session or through the
        // proxy fallback in sameIdentityAsRegistration.
        if (account != null && (account.passwordHash() == null || account.passwordHash().isBlank())) {
            if (!authenticated && !sameIdentityAsRegistration(account, uuid, name, verdict))
                return Decision.deny("login.premium-only-account");
            // Goes through twoFactorOr, so an account with a second factor must still give its
            // code.
            return Decision.allow(twoFactorOr(account, AuthState.Stage.AUTHENTICATED), key, true,
                    verdict.premium(), PlayerAuthenticateEvent.Kind.PREMIUM, address);
        }

        if (account == null) {
            // A new premium player gets an account made automatically unless forcePassword is set.
            // If the account ceiling or the save refuses it, the player falls through to
            // registering.
            if (authenticated && premiumAllowed && settings.premiumEnabled() && !settings.forcePassword()) {
                Account created = createPremiumAccount(uuid, name, address, now);
                if (created != null) {
                    return Decision.allow(AuthState.Stage.AUTHENTICATED, created.key(), true, true,
                            PlayerAuthenticateEvent.Kind.PREMIUM, address);
                }
            }
            // premiumSession carries the authenticated flag, so a premium session that could not
            // auto-create an account is still marked on the state.
            return Decision.allow(AuthState.Stage.NEEDS_REGISTER, key, authenticated, verdict.premium(), null, address);
        }

        // For existing accounts, forcePassword outranks the premium, session and device shortcuts.
        if (settings.forcePassword()) {
            return Decision.allow(AuthState.Stage.NEEDS_LOGIN, key, authenticated, verdict.premium(), null, address);
        }

        // Premium shortcut for an existing account with a password. It is reached only when
        // forcePassword is off.
        if (authenticated && premiumAllowed) {
            return Decision.allow(twoFactorOr(account, AuthState.Stage.AUTHENTICATED), key, true,
                    verdict.premium(), PlayerAuthenticateEvent.Kind.PREMIUM, address);
        }

        // A saved session logs in without a password and also checks the address when
        // sessionRequiresSameIp is set. Unlike the premium and device branches, this one does not
        // pass through twoFactorOr.
        if (settings.sessionsEnabled() && account.sessionValid(address, settings.sessionRequiresSameIp(), now)) {
            return Decision.allow(AuthState.Stage.AUTHENTICATED, key, false, verdict.premium(),
                    PlayerAuthenticateEvent.Kind.SESSION, address);
        }

        // The device token is read from the supplier only once the setting, the supplier and the
        // license have all passed.
        if (settings.trustedDeviceEnabled() && device != null
                && core.license().feature("I dispositivi ricordati", core.license().limits().trustedDevices())) {
            String token = device.get();
            // The token's format is screened first, so accepts is only asked about plausible
            // tokens for this account and address.
            if (TrustedDevices.looksLikeToken(token)
                    && core.devices().accepts(account, token, address)) {
                // trustedDeviceSkipsTwoFactor decides whether a remembered device also spares the
                // player the second factor.
                AuthState.Stage stage = settings.trustedDeviceSkipsTwoFactor()
                        ? AuthState.Stage.AUTHENTICATED : twoFactorOr(account, AuthState.Stage.AUTHENTICATED);
                return Decision.allow(stage, key, false, verdict.premium(),
                        PlayerAuthenticateEvent.Kind.DEVICE, address);
            }
        }

        // Every other case is a plain password login, keeping the premium flags on the state.
        return Decision.allow(AuthState.Stage.NEEDS_LOGIN, key, authenticated, verdict.premium(), null, address);
    }

    /**
     * When the premium lookup failed behind a trusted proxy, lets a passwordless
     * account in only with the same non-offline UUID it was registered with.
     */
    private boolean sameIdentityAsRegistration(Account account, UUID uuid, String name,
                                                PremiumService.Verdict verdict) {
        // Applies only when the premium lookup failed and proxy authentication is trusted. In
        // every other case a passwordless account needs a real authenticated session.
        if (!verdict.failed() || !core.settings().trustProxyAuthentication()) {
            return false;
        }
        // Without both a stored and an arriving UUID there is nothing to compare.
        if (account.uuid() == null || account.uuid().isBlank() || uuid == null) {
            return false;
        }
        // An offline UUID is computed from the name alone, so it never passes this check.
        if (IdentityPolicy.isOfflineUuid(uuid, name)) {
            return false;
        }
        // UUID.toString yields lower-case hex, while the stored string may differ in case, so the
        // comparison ignores case.
        if (!account.uuid().equalsIgnoreCase(uuid.toString())) {
            return false;
        }
        core.logger().info("Mojang non risponde: " + name + " entra con lo stesso identificativo con cui si era registrato.");
        return true;
    }

    /** Turns an authenticated stage into the second-factor stage, when it applies. */
    private AuthState.Stage twoFactorOr(Account account, AuthState.Stage stage) {
        // Only AUTHENTICATED can turn into NEEDS_TWO_FACTOR; every other stage passes through
        // unchanged.
        if (stage != AuthState.Stage.AUTHENTICATED) {
            return stage;
        }
        if (core.settings().twoFactorEnabled() && account.hasTwoFactor()) {
            // When the edition lacks the two-factor feature, the stored factor is ignored and the
            // player goes straight in.
            if (!core.license().limits().twoFactor()) {
                return stage;
            }
            return AuthState.Stage.NEEDS_TWO_FACTOR;
        }
        return stage;
    }

    private Account createPremiumAccount(UUID uuid, String name, String address, long now) {
        // Returning null at the account ceiling makes decide fall back to NEEDS_REGISTER.
        if (!allowsAnotherAccount())
            return null;
        String key = IdentityPolicy.key(core.settings().identityMode(), uuid, name);
        // The empty password hash makes this a passwordless account, which decide later routes
        // through its premium-only branch.
        Account account = new Account(key, uuid.toString(), name, "", now, address, now, address, true,
                "", false, "", "", false, address, now + core.settings().sessionMillis());
        // A failed save returns null without counting a registration or writing history.
        if (!core.accounts().save(account)) {
            return null;
        }
        registrations.incrementAndGet();
        // Feeds the per-address count that register reads for its registration anti-bot check.
        core.accounts().recordRegistration(address, name, now);
        history(now, key, name, address, "REGISTER", "OK", "account ufficiale");
        core.logger().info("Nuovo account per l'utente ufficiale " + name + ".");
        return account;
    }

    /** Checks the account ceiling of the running edition before one more is added. */
    private boolean allowsAnotherAccount() {
        Limits limits = core.license().limits();
        // A negative maximum means no ceiling, so the count query is skipped.
        if (limits.maxAccounts() < 0)
            return true;
        // Counts the stored accounts and lets the limits decide whether one more fits.
        int existing = core.accounts().count();
        if (limits.allowsAnotherAccount(existing))
            return true;
        // The feature call with false reports the blocked feature under a label naming the
        // ceiling. Its return value is ignored because the answer is already no.
        core.license().feature("Oltre " + limits.maxAccounts() + " account registrati", false);
        return false;
    }

    // ---- pre-login decision handling ----------------------------------------

    public void remember(UUID uuid, Decision decision) {
        // A null UUID is ignored. A null decision clears any stored one, so the next join decides
        // again.
        if (uuid == null) {
            return;
        }
        if (decision == null) {
            pendingDecisions.remove(uuid);
            pendingAt.remove(uuid);
        } else {
            // Stored with its time so purge can drop it if no join follows within two minutes.
            pendingDecisions.put(uuid, decision);
            pendingAt.put(uuid, System.currentTimeMillis());
        }
    }

    public void onJoin(Player player) {
        UUID id = player.getUniqueId();
        // remove takes the decision exactly once, so a second join without a new pre-login decides
        // again.
        Decision decision = pendingDecisions.remove(id);
        pendingAt.remove(id);

        // Prefers the address seen at pre-login and falls back to the live connection's address.
        String address = decision != null && decision.address() != null ? decision.address() : core.address(player);
        AuthState state = new AuthState(id, player.getName(), address, System.currentTimeMillis());
        // The state is registered before any async work, so commands sent in the meantime find it.
        states.put(id, state);

        if (decision == null) {
            // No pre-login decision was remembered: decide now, off the main thread.
            state.stage(AuthState.Stage.CHECKING);
            core.limbo().enter(player);
            core.scheduler().async(() -> {
                // The three-argument decide is used, so this late path never reads a
                // trusted-device token. apply then runs back on the player's thread.
                Decision late = decide(id, player.getName(), address);
                core.scheduler().entity(player, () -> apply(player, state, late));
            });
            return;
        }

        apply(player, state, decision);
    }

    /** Runs on the player's thread and applies the decision to the state. */
    private void apply(Player player, AuthState state, Decision decision) {
        // The player may have left while an async decision was running.
        if (!player.isOnline()) {
            return;
        }
        if (!decision.allowed()) {
            kick(player, decision.messageKey(), decision.placeholders());
            return;
        }

        // All decision fields are copied onto the state before the code branches on the stage.
        state.accountKey(decision.accountKey());
        state.premiumSession(decision.premiumSession());
        state.premiumName(decision.premiumName());
        state.stage(decision.stage());

        switch (decision.stage()) {
            case AUTHENTICATED -> {
                // A decision with no kind is reported as a SESSION login.
                PlayerAuthenticateEvent.Kind kind = decision.kind() == null
                        ? PlayerAuthenticateEvent.Kind.SESSION : decision.kind();
                // A cached account completes at once on this thread. Otherwise the read runs async
                // and completion returns to the player's thread.
                Account cached = core.accounts().cached(decision.accountKey());
                if (cached != null) {
                    finishAuthenticated(player, state, cached, kind);
                } else {
                    // Not cached: hold the player in limbo while the account is read.
                    core.limbo().enter(player);
                    String key = decision.accountKey();
                    core.scheduler().async(() -> {
                        Account fetched = core.accounts().find(key);
                        core.scheduler().entity(player, () -> finishAuthenticated(player, state, fetched, kind));
                    });
                }
            }
            // The second factor, like the login and register stages below, waits in limbo with a
            // prompt and a timeout kick.
            case NEEDS_TWO_FACTOR -> {
                core.limbo().enter(player);
                prompt(player, state);
                scheduleTimeout(player, state);
            }
            default -> {
                core.limbo().enter(player);
                prompt(player, state);
                scheduleTimeout(player, state);
            }
        }
    }

    /** Finishes authentication once the account is known. */
    private void finishAuthenticated(Player player, AuthState state, Account account, PlayerAuthenticateEvent.Kind kind) {
        // Checked again because this can run after an async read.
        if (!player.isOnline()) {
            return;
        }
        if (account == null) {
            // The account could not be found: ask the player to register.
            state.stage(AuthState.Stage.NEEDS_REGISTER);
            core.limbo().enter(player);
            prompt(player, state);
            scheduleTimeout(player, state);
            return;
        }
        // Not a first-time login, so firstTime is false.
        complete(player, account, kind, false);
    }

    /**
     * Looks up the state for a command. When it is missing, the player is told and the action
     * named by what is noted as an error. Callers stop on null.
     */
    private AuthState state(Player player, String what) {
        AuthState state = states.get(player.getUniqueId());
        if (state != null) {
            return state;
        }
        core.messages().send(player, "login.no-state");
        core.errors().note("stato mancante", player.getName() + " ha usato " + what
                + " senza uno stato di accesso: non e' passato dal nostro ingresso.");
        return null;
    }

    public void prompt(Player player, AuthState state) {
        // Stamps the prompt time, which tick compares against reminderMillis through promptDue to
        // space out reminders.
        state.prompted(System.currentTimeMillis());
        switch (state.stage()) {
            case NEEDS_REGISTER -> {
                core.messages().send(player, "login.register-prompt",
                        "label", core.labels().label("register"),
                        "min", String.valueOf(policy.minLength()));
                // The menu opens at once only when both GUI flags are on. When the GUI is allowed
                // but not opened on join, a clickable line offers it instead.
                if (core.settings().guiAllowed() && core.settings().guiOnJoin()) {
                    core.gui().open(player);
                } else if (core.settings().guiAllowed()) {
                    button(player, "login.gui-button");
                }
            }
            case NEEDS_LOGIN -> {
                core.messages().send(player, "login.login-prompt", "label", core.labels().label("login"));
                if (core.settings().guiAllowed() && core.settings().guiOnJoin()) {
                    core.gui().open(player);
                } else if (core.settings().guiAllowed()) {
                    button(player, "login.gui-button");
                }
            }
            // The second factor gets a chat prompt only, with no menu.
            case NEEDS_TWO_FACTOR -> core.messages().send(player, "twofactor.prompt",
                    "label", core.labels().label("2fa"));
            // AUTHENTICATED and CHECKING get no prompt.
            default -> {
            }
        }
    }

    /** A clickable line under the prompt that opens the login menu. */
    private void button(Player player, String key) {
        // A missing translation for the button text means no button is sent at all.
        String text = core.messages().rawOrNull(core.messages().localeTagOf(player), key);
        if (text == null) {
            return;
        }
        // Buttons.run builds the markup from the text, the slash-prefixed menu command label and
        // the tip for the player's locale. The result is parsed into one Component.
        Component line = core.messages().parse(
                Buttons.run(text, "/" + core.labels().raw("loginmenu"),
                        core.messages().rawOrNull(core.messages().localeTagOf(player), "login.gui-button-tip")));
        player.sendMessage(line);
    }

    private void scheduleTimeout(Player player, AuthState state) {
        // The delay is converted to ticks as millis divided by 50, with a floor of 20 ticks. For
        // example, 60000 ms gives 1200 ticks, and 300 ms gives 6, which is raised to 20.
        long timeout = core.settings().loginTimeoutMillis();
        // A zero or negative timeout disables the kick.
        if (timeout <= 0) {
            return;
        }
        // Runs later on the player's thread and kicks only if the current state is still pending.
        // A player who has authenticated by then is left alone.
        core.scheduler().entityLater(player, () -> {
            if (!player.isOnline()) {
                return;
            }
            AuthState current = states.get(player.getUniqueId());
            if (current != null && current.pending()) {
                kick(player, "login.timeout");
            }
        }, Math.max(20L, timeout / 50L));
    }

    public void onQuit(Player player) {
        UUID id = player.getUniqueId();
        // The state is removed first. Its address is what the anti-bot is told has closed, falling
        // back to the live address.
        AuthState state = states.remove(id);
        core.antiBot().closed(state != null ? state.address() : core.address(player));
        core.limbo().forget(id);
        core.gui().close(id);
        // Tells the account store to drop this account key when the player had one.
        if (state != null && state.accountKey() != null) {
            core.accounts().forget(state.accountKey());
        }
        // Also clears any pre-login decision left for this UUID.
        pendingDecisions.remove(id);
        pendingAt.remove(id);
    }

    // ---- the actual auth actions --------------------------------------------

    /**
     * Runs auth work on the async pool, brings the result back on the owning
     * thread and gives the in-flight lock back even when the work throws.
     */
    private void offThread(Player player, AuthState state, String what, Runnable work) {
        // Only failures are handled here. work must release the lock itself on the player's thread
        // when it succeeds. On a throw, the error gets a report id, the lock is released on the
        // player's thread, and a player still online is shown the id.
        core.scheduler().async(() -> {
            try {
                work.run();
            } catch (Throwable failure) {
                String id = core.errors().report(failure, what);
                core.scheduler().entity(player, () -> {
                    state.release();
                    if (player.isOnline()) {
                        core.messages().send(player, "command.internal-error", "id", id);
                    }
                });
            }
        });
    }

    public void login(Player player, String password) {
        AuthState state = state(player, "login");
        if (state == null) {
            return;
        }

        // The checks run in this order: busy, already in, wrong stage, then empty password. Each
        // case gets its own message.
        if (state.stage() == AuthState.Stage.CHECKING) {
            core.messages().send(player, "login.busy");
            return;
        }
        if (state.authenticated()) {
            core.messages().send(player, "login.already");
            return;
        }
        if (state.stage() == AuthState.Stage.NEEDS_REGISTER) {
            core.messages().send(player, "login.not-registered", "label", core.labels().label("register"));
            return;
        }
        if (state.stage() == AuthState.Stage.NEEDS_TWO_FACTOR) {
            core.messages().send(player, "twofactor.prompt", "label", core.labels().label("2fa"));
            return;
        }
        if (password == null || password.isEmpty()) {
            core.messages().send(player, "login.login-prompt", "label", core.labels().label("login"));
            return;
        }

        long now = System.currentTimeMillis();
        // The limiter, keyed by address and name, is asked before the lock is claimed, so a
        // refused attempt never holds the in-flight lock.
        AttemptLimiter.Verdict verdict = limiter.check(state.address(), state.name(), now);
        if (!verdict.allowed()) {
            refuse(player, verdict);
            return;
        }
        // claim fails when another action is already in flight. From here on, every path releases
        // through offThread's catch or through the result lambda below.
        if (!state.claim()) {
            core.messages().send(player, "login.busy");
            return;
        }

        String key = state.accountKey();
        offThread(player, state, "verifica della password", () -> {
            Account account = core.accounts().find(key);
            // A missing account counts as not ok, but it is answered below as a storage error, not
            // as a wrong password.
            boolean ok = account != null && hasher.verify(password, account.passwordHash());
            // Rehashing happens only after a correct password, when rehashOnLogin is on and the
            // hasher reports that the stored hash needs it.
            boolean rehash = ok && core.settings().rehashOnLogin() && hasher.needsRehash(account.passwordHash());

            Account updated = account;
            if (rehash) {
                // If this save fails, the old account stays the result and the login still
                // succeeds.
                Account rehashed = account.withPassword(hasher.hash(password));
                if (core.accounts().save(rehashed)) {
                    updated = rehashed;
                    core.logger().fine("Password di " + account.name() + " ricalcolata col costo "
                            + hasher.cost() + ".");
                }
            }

            Account result = updated;
            core.scheduler().entity(player, () -> {
                // Released first, so every outcome below, the offline return included, frees the
                // lock.
                state.release();
                if (!player.isOnline()) {
                    return;
                }
                if (account == null) {
                    core.messages().send(player, "login.storage-error");
                    core.logger().warning("Non ho potuto leggere l'account di " + state.name()
                            + " durante l'accesso: il database non risponde.");
                    return;
                }
                if (!ok) {
                    onWrongPassword(player, state, "LOGIN");
                    return;
                }

                // The password was right but a second factor remains, so the stage moves to
                // NEEDS_TWO_FACTOR without completing. This is the same three-part condition that
                // twoFactorOr uses.
                if (core.settings().twoFactorEnabled() && result.hasTwoFactor() && core.license().limits().twoFactor()) {
                    state.stage(AuthState.Stage.NEEDS_TWO_FACTOR);
                    core.messages().send(player, "twofactor.prompt", "label", core.labels().label("2fa"));
                    clearChat(player);
                    return;
                }
                // The limiter is told of the success only once no second factor is left, so wrong
                // codes keep counting across password logins.
                limiter.success(state.address(), state.name());
                complete(player, result, PlayerAuthenticateEvent.Kind.PASSWORD, false);
            });
        });
    }

    public void twoFactor(Player player, String code) {
        AuthState state = state(player, "verifica in due passaggi");
        if (state == null) {
            return;
        }
        if (state.stage() == AuthState.Stage.CHECKING) {
            core.messages().send(player, "login.busy");
            return;
        }
        // Only the NEEDS_TWO_FACTOR stage accepts a code, which also turns away players who are
        // already authenticated.
        if (state.stage() != AuthState.Stage.NEEDS_TWO_FACTOR) {
            core.messages().send(player, "twofactor.not-now");
            return;
        }

        long now = System.currentTimeMillis();
        // Shares the limiter with password logins, keyed by the same address and name.
        AttemptLimiter.Verdict verdict = limiter.check(state.address(), state.name(), now);
        if (!verdict.allowed()) {
            refuse(player, verdict);
            return;
        }
        if (!state.claim()) {
            core.messages().send(player, "login.busy");
            return;
        }

        String key = state.accountKey();
        offThread(player, state, "verifica in due passaggi", () -> {
            Account account = core.accounts().find(key);
            // A null account is answered as a storage error before the result is read.
            TwoFactorService.Result result = core.twoFactor().verify(account, code);
            core.scheduler().entity(player, () -> {
                state.release();
                if (!player.isOnline()) {
                    return;
                }
                if (account == null) {
                    core.messages().send(player, "login.storage-error");
                    return;
                }
                if (!result.ok()) {
                    // Wrong codes count as failed attempts just like wrong passwords and are
                    // logged with action 2FA.
                    onWrongPassword(player, state, "2FA");
                    return;
                }
                limiter.success(state.address(), state.name());
                // Using a backup code tells the player how many remain.
                if (result.backupUsed()) {
                    core.messages().send(player, "twofactor.backup-used", "left", String.valueOf(result.backupLeft()));
                }
                // Completed as a PASSWORD kind, which allows the device to be remembered
                // afterwards.
                complete(player, account, PlayerAuthenticateEvent.Kind.PASSWORD, false);
            });
        });
    }

    public void register(Player player, String password, String confirm) {
        AuthState state = state(player, "registrazione");
        if (state == null) {
            return;
        }
        if (state.stage() == AuthState.Stage.CHECKING) {
            core.messages().send(player, "login.busy");
            return;
        }
        if (state.authenticated()) {
            core.messages().send(player, "login.already");
            return;
        }
        // A player not in NEEDS_REGISTER, whether needing a login or a second factor, already has
        // an account.
        if (state.stage() != AuthState.Stage.NEEDS_REGISTER) {
            core.messages().send(player, "login.already-registered", "label", core.labels().label("login"));
            return;
        }
        // Confirmation is optional: a null or empty confirm skips the match check.
        if (confirm != null && !confirm.isEmpty() && !password.equals(confirm)) {
            core.messages().send(player, "register.mismatch");
            return;
        }
        // The policy was built in reload from the length limits and name and character rules. min
        // and max are passed so any of its message keys can show them.
        PasswordPolicy.Result check = policy.check(password, player.getName());
        if (!check.ok()) {
            core.messages().send(player, check.messageKey(),
                    "min", String.valueOf(policy.minLength()),
                    "max", String.valueOf(policy.maxLength()));
            return;
        }
        if (!state.claim()) {
            core.messages().send(player, "login.busy");
            return;
        }

        // Everything the async work needs is read here on the player's thread.
        String key = state.accountKey();
        String address = state.address();
        String name = player.getName();
        String uuid = player.getUniqueId().toString();
        boolean premiumName = state.premiumName();
        // One timestamp covers creation, last login, the session and the registration window.
        long now = System.currentTimeMillis();

        offThread(player, state, "registrazione", () -> {
            // The key may exist by now even though the pre-login decision said to register. The
            // player is moved to NEEDS_LOGIN instead.
            if (core.accounts().exists(key)) {
                core.scheduler().entity(player, () -> {
                    state.release();
                    state.stage(AuthState.Stage.NEEDS_LOGIN);
                    core.messages().send(player, "login.already-registered", "label", core.labels().label("login"));
                });
                return;
            }

            // Counts registrations from this address since now minus the window. The anti-bot then
            // decides whether one more is allowed.
            int inWindow = core.accounts().registrationsFrom(address, now - core.settings().registrationWindowMillis());
            AntiBotService.Decision bot = core.antiBot().checkRegistration(inWindow, now);
            if (!bot.allowed()) {
                core.scheduler().entity(player, () -> {
                    state.release();
                    core.messages().send(player, bot.messageKey());
                });
                // The report is made from the async task, after the player's message has been
                // scheduled.
                core.control().report("registrations", "Registration refused for " + name + " from "
                        + address + " (" + bot.messageKey() + ")");
                return;
            }

            // The account ceiling is checked last, just before hashing.
            if (!allowsAnotherAccount()) {
                core.scheduler().entity(player, () -> {
                    state.release();
                    core.messages().send(player, "register.limit",
                            "max", String.valueOf(core.license().limits().maxAccounts()));
                });
                return;
            }

            // Hashing runs here, off the player's thread.
            String hash = hasher.hash(password);
            Account account = new Account(key, uuid, name, hash, now, address, now, address, premiumName,
                    "", false, "", "", false, address, now + core.settings().sessionMillis());
            boolean saved = core.accounts().save(account);
            // The per-address record, the registration count and the history row are written only
            // when the save succeeded.
            if (saved) {
                core.accounts().recordRegistration(address, name, now);
                registrations.incrementAndGet();
                history(now, key, name, address, "REGISTER", "OK", null);
            }

            core.scheduler().entity(player, () -> {
                state.release();
                if (!player.isOnline()) {
                    return;
                }
                if (!saved) {
                    core.messages().send(player, "register.failed");
                    core.logger().severe("Non ho potuto salvare la registrazione di " + name + ": il database non ha scritto.");
                    return;
                }
                core.messages().send(player, "register.done");
                // firstTime is true here, which reaches both the event and afterLogin.
                complete(player, account, PlayerAuthenticateEvent.Kind.PASSWORD, true);
            });
        });
    }

    public void changePassword(Player player, String oldPassword, String newPassword) {
        AuthState state = state(player, "cambio password");
        if (state == null) {
            return;
        }
        // Only authenticated players may change their password.
        if (!state.authenticated()) {
            core.messages().send(player, "login.not-logged-in");
            return;
        }
        PasswordPolicy.Result check = policy.check(newPassword, player.getName());
        if (!check.ok()) {
            core.messages().send(player, check.messageKey(),
                    "min", String.valueOf(policy.minLength()),
                    "max", String.valueOf(policy.maxLength()));
            return;
        }
        if (!state.claim()) {
            core.messages().send(player, "login.busy");
            return;
        }

        String key = state.accountKey();
        String address = state.address();
        long now = System.currentTimeMillis();

        offThread(player, state, "cambio password", () -> {
            Account account = core.accounts().find(key);
            // empty means the account has no stored hash, and then any old password is accepted,
            // so a first password can be set.
            boolean empty = account != null && (account.passwordHash() == null || account.passwordHash().isBlank());
            boolean ok = account != null && (empty || hasher.verify(oldPassword, account.passwordHash()));

            String hash = ok ? hasher.hash(newPassword) : null;
            // Saving the new hash also renews the session from this address until now plus
            // sessionMillis.
            boolean saved = ok && core.accounts().save(account.withPassword(hash)
                    .withSession(address, now + core.settings().sessionMillis()));
            if (saved) {
                history(now, key, account.name(), address, "CHANGE", "OK", null);
            }
            // After a saved change, every stored device of the account is removed and the cookies
            // of other online players on it are cleared. This player's cookie is left in place.
            int devicesGone = saved ? revokeDevices(key, player) : 0;

            core.scheduler().entity(player, () -> {
                state.release();
                if (!player.isOnline()) {
                    return;
                }
                if (account == null) {
                    core.messages().send(player, "login.storage-error");
                    return;
                }
                if (!ok) {
                    core.messages().send(player, "password.wrong-old");
                    // The failed change is written to history from the player's thread.
                    history(now, key, player.getName(), address, "CHANGE", "FAIL", null);
                    return;
                }
                if (!saved) {
                    core.messages().send(player, "password.change-failed");
                    return;
                }
                core.messages().send(player, "password.changed");
                if (devicesGone > 0) {
                    core.messages().send(player, "device.revoked", "count", String.valueOf(devicesGone));
                }

                // Only an account that already had a password may remember the device here.
                if (!empty) {
                    // Marks that a device may now be remembered and then issues one or offers it,
                    // depending on the automatic setting.
                    state.rememberable(true);
                    if (core.settings().trustedDeviceEnabled() && core.license().limits().trustedDevices()) {
                        if (core.settings().trustedDeviceAutomatic()) {
                            issueDevice(player, account, state, true);
                        } else {
                            rememberButton(player);
                        }
                    }
                }
                clearChat(player);
            });
        });
    }

    public void logout(Player player) {
        AuthState state = state(player, "uscita");
        if (state == null) {
            return;
        }
        if (!state.authenticated()) {
            core.messages().send(player, "login.not-logged-in");
            return;
        }

        String key = state.accountKey();
        // The device id is taken and cleared before the async work, so a later rememberDevice sees
        // no device.
        long deviceId = state.deviceId();
        state.deviceId(0);
        state.rememberable(false);
        // Logging out also forgets this device, so it cannot sign the account back in.
        core.devices().clearCookie(player);
        core.scheduler().async(() -> {
            // Deletes this session's own device row, then ends the stored session by saving an
            // empty address and time zero.
            if (deviceId > 0) {
                core.accounts().deleteDevice(deviceId);
            }
            Account account = core.accounts().find(key);
            if (account != null) {
                core.accounts().save(account.withSession("", 0));
            }
            // An account without a password has nothing to sign back into.
            boolean noPassword = account != null && (account.passwordHash() == null || account.passwordHash().isBlank());
            core.scheduler().entity(player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                core.messages().send(player, "login.logged-out");
                // Passwordless accounts are kicked. Others go back to NEEDS_LOGIN in limbo with a
                // prompt and a timeout.
                if (noPassword) {
                    kick(player, "login.logged-out");
                } else {
                    state.stage(AuthState.Stage.NEEDS_LOGIN);
                    core.limbo().enter(player);
                    prompt(player, state);
                    scheduleTimeout(player, state);
                }
            });
        });
    }

    public void forceLogin(Player player, CommandSender by) {
        // Reads states directly rather than through state(player, what), so the target player is
        // not messaged when no state exists; only the sender is told.
        AuthState state = states.get(player.getUniqueId());
        if (state == null) {
            if (by != null) {
                core.messages().send(by, "admin.no-state", "name", player.getName());
            }
            return;
        }
        // An already authenticated player is left unchanged, without any message.
        if (state.authenticated()) {
            return;
        }
        String key = state.accountKey();
        core.scheduler().async(() -> {
            Account account = core.accounts().find(key);
            if (account == null) {
                core.scheduler().entity(player, () -> core.messages()
                        .send(player, "login.not-registered", "label", core.labels().label("register")));
                return;
            }
            // Completion happens on the player's thread, while the FORCE history row, with the
            // sender's name as detail, is written from the async task.
            core.scheduler().entity(player, () -> complete(player, account, PlayerAuthenticateEvent.Kind.FORCED, false));
            history(System.currentTimeMillis(), key, player.getName(), state.address(), "FORCE", "OK",
                    by == null ? null : by.getName());
        });
    }

    /** Runs on the player's thread, once the account says it is authenticated. */
    private void complete(Player player, Account account, PlayerAuthenticateEvent.Kind kind, boolean firstTime) {
        // Looks up the current state, so a player who left in the meantime is skipped.
        AuthState state = states.get(player.getUniqueId());
        if (state == null) {
            return;
        }
        state.stage(AuthState.Stage.AUTHENTICATED);
        logins.incrementAndGet();

        // Leaves limbo, closes any menu and clears chat before the welcome is sent, so the welcome
        // survives the clearing.
        core.limbo().leave(player);
        core.gui().close(player.getUniqueId());
        clearChat(player);

        String address = state.address();
        long now = System.currentTimeMillis();
        // Login time and session are saved on a freshly read account, so changes made since the
        // caller's read are kept.
        if (account != null) {
            String key = account.key();
            String name = player.getName();
            core.scheduler().async(() -> {
                Account fresh = core.accounts().find(key);
                if (fresh == null) {
                    return;
                }
                core.accounts().save(fresh.withLogin(now, address, name)
                        .withSession(address, now + core.settings().sessionMillis()));
                history(now, key, name, address, "LOGIN", "OK", kind.name());
            });
        }

        // The welcome depends on the kind; PASSWORD falls to the default message.
        switch (kind) {
            case PREMIUM -> core.messages().send(player, "login.welcome-premium");
            case SESSION -> core.messages().send(player, "login.welcome-session");
            case DEVICE -> core.messages().send(player, "login.welcome-device");
            case FORCED -> core.messages().send(player, "login.welcome-forced");
            default -> core.messages().send(player, "login.welcome");
        }
        if (account != null && account.mustChangePassword()) {
            core.messages().send(player, "password.must-change", "label", core.labels().label("changepassword"));
        }

        // Only password and device logins may remember the device.
        state.rememberable(kind == PlayerAuthenticateEvent.Kind.PASSWORD || kind == PlayerAuthenticateEvent.Kind.DEVICE);
        if (account != null) {
            maybeRemember(player, account, kind, state);
        }

        // Listener exceptions are reported and swallowed, so afterLogin and branding still run.
        try {
            Bukkit.getPluginManager().callEvent(new PlayerAuthenticateEvent(player, kind, firstTime));
        } catch (Exception broken) {
            core.errors().report(broken, "evento di accesso");
        }
        core.suite().afterLogin(player, firstTime);
        core.license().brand(player);
    }

    /**
     * After a device or password login, issues a trusted device or offers it
     * with a button.
     */
    private void maybeRemember(Player player, Account account, PlayerAuthenticateEvent.Kind kind, AuthState state) {
        Settings settings = core.settings();
        if (!settings.trustedDeviceEnabled()) {
            return;
        }
        if (!core.license().limits().trustedDevices()) {
            return;
        }
        if (!player.hasPermission("shadowlogin.trusteddevice")) {
            return;
        }

        // A device login issues a fresh device without announcing it.
        if (kind == PlayerAuthenticateEvent.Kind.DEVICE) {
            issueDevice(player, account, state, false);
            return;
        }

        if (kind != PlayerAuthenticateEvent.Kind.PASSWORD) {
            return;
        }
        // Not offered while the password must be changed.
        if (account.mustChangePassword()) {
            return;
        }
        // Automatic mode issues the device and announces it. Otherwise the player gets a button to
        // ask for it.
        if (settings.trustedDeviceAutomatic()) {
            issueDevice(player, account, state, true);
        } else {
            rememberButton(player);
        }
    }

    /**
     * Creates the device off the main thread, then writes the cookie on the
     * player's thread.
     */
    private void issueDevice(Player player, Account account, AuthState state, boolean announce) {
        // The address is read on the calling thread, before the async task starts.
        String address = state.address();
        core.scheduler().async(() -> {
            TrustedDevices.Issued issued;
            try {
                // A failure to issue is reported and ends the attempt. A null result also ends it,
                // without a message.
                issued = core.devices().issue(account, address);
            } catch (Exception failure) {
                core.errors().report(failure, "emissione del dispositivo fidato");
                return;
            }
            if (issued == null) {
                return;
            }
            core.scheduler().entity(player, () -> {
                if (!player.isOnline()) {
                    // Left before the cookie was written: the device is only a
                    // row to clean up.
                    core.scheduler().async(() -> core.accounts().deleteDevice(issued.id()));
                    return;
                }
                // deviceId marks this session as holding a device, which logout deletes and
                // rememberDevice answers with already.
                state.deviceId(issued.id());
                core.devices().writeCookie(player, issued.token());
                if (announce) {
                    // Days are trustedDeviceMillis divided by one day in millis, with a minimum of
                    // 1. For example, 2,592,000,000 ms shows 30, and 12 hours gives 0, shown as 1.
                    core.messages().send(player, "device.remembered",
                            "days", String.valueOf(Math.max(1, core.settings().trustedDeviceMillis() / 86_400_000L)));
                }
            });
        });
    }

    /** Sends the offer to remember this device, with a clickable button. */
    private void rememberButton(Player player) {
        String tag = core.messages().localeTagOf(player);
        String text = core.messages().rawOrNull(tag, "device.offer");
        // Without offer text, no offer is sent.
        if (text == null) {
            return;
        }
        String label = core.messages().rawOrNull(tag, "device.offer-button");
        // A missing button label falls back to a fixed text.
        if (label == null) {
            label = "[ RICORDAMI ]";
        }
        // The offer text and the button are joined with a space into one parsed line.
        Component line = core.messages().parse(text + " "
                + Buttons.run(label,
                        "/" + core.labels().raw("remember"),
                        core.messages().rawOrNull(tag, "device.offer-tip")));
        player.sendMessage(line);
    }

    /** Handles the request to remember this device. */
    public void rememberDevice(Player player) {
        AuthState state = state(player, "dispositivo fidato");
        if (state == null) {
            return;
        }
        if (!state.authenticated()) {
            core.messages().send(player, "login.not-logged-in");
            return;
        }
        // A disabled setting and a missing permission give the same reply.
        if (!core.settings().trustedDeviceEnabled()) {
            core.messages().send(player, "device.disabled");
            return;
        }
        if (!player.hasPermission("shadowlogin.trusteddevice")) {
            core.messages().send(player, "device.disabled");
            return;
        }
        // Stops when the license does not grant the device feature.
        if (!core.license().require(player, "device.feature")) {
            return;
        }
        // Set when the login completed, depending on how the player got in.
        if (!state.rememberable()) {
            core.messages().send(player, "device.needs-password", "label", core.labels().label("login"));
            return;
        }
        // A device already issued in this session is not issued again.
        if (state.deviceId() > 0) {
            core.messages().send(player, "device.already");
            return;
        }

        String key = state.accountKey();
        core.scheduler().async(() -> {
            // The account is read fresh before a device is issued.
            Account account = core.accounts().find(key);
            if (account == null) {
                core.scheduler().entity(player, () -> core.messages().send(player, "login.storage-error"));
                return;
            }
            core.scheduler().entity(player, () -> issueDevice(player, account, state, true));
        });
    }

    /** Removes this device along with all the other devices of the account. */
    public void forgetDevices(Player player) {
        AuthState state = state(player, "dispositivo fidato");
        if (state == null) {
            return;
        }
        if (!state.authenticated()) {
            core.messages().send(player, "login.not-logged-in");
            return;
        }
        String key = state.accountKey();
        // This player's device id and cookie are cleared at once, and the store removal runs
        // async.
        state.deviceId(0);
        core.devices().clearCookie(player);
        core.scheduler().async(() -> {
            // Removes every device of the account. Unlike revokeDevices, it leaves other players'
            // states and cookies untouched.
            int removed = core.devices().forget(key);
            core.scheduler().entity(player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                core.messages().send(player, "device.forgotten", "count", String.valueOf(removed));
            });
        });
    }

    public void deviceStatus(Player player) {
        AuthState state = state(player, "dispositivo fidato");
        if (state == null) {
            return;
        }
        if (!state.authenticated()) {
            core.messages().send(player, "login.not-logged-in");
            return;
        }
        if (!core.settings().trustedDeviceEnabled()) {
            core.messages().send(player, "device.disabled");
            return;
        }
        String key = state.accountKey();
        // here reads only the device id of this session's state.
        boolean here = state.deviceId() > 0;
        core.scheduler().async(() -> {
            int count = core.devices().count(key);
            core.scheduler().entity(player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                // The days figure uses the same division as issueDevice, with a minimum of 1.
                core.messages().send(player, "device.status",
                        "count", String.valueOf(count),
                        "max", String.valueOf(core.settings().trustedDeviceMax()),
                        "days", String.valueOf(Math.max(1, core.settings().trustedDeviceMillis() / 86_400_000L)));
                core.messages().send(player, here ? "device.status-here" : "device.status-away");
            });
        });
    }

    /**
     * Removes every device of an account and clears the device cookie of the
     * players online on that account.
     */
    public int revokeDevices(String accountKey) {
        // With no player excepted, every online player's cookie on the account is cleared.
        return revokeDevices(accountKey, null);
    }

    public int revokeDevices(String accountKey, Player except) {
        // A null key revokes nothing and returns 0.
        if (accountKey == null) {
            return 0;
        }
        // The store deletion runs on the calling thread; changePassword calls this from async
        // work.
        int removed = core.devices().forget(accountKey);

        // The device id is zeroed on every state of the account, the excepted player included.
        for (AuthState state : states.values()) {
            if (accountKey.equals(state.accountKey())) {
                state.deviceId(0);
            }
        }
        // Clear the cookie of every other online player on the same account.
        core.scheduler().global(() -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (except != null && except.getUniqueId().equals(online.getUniqueId())) {
                    continue;
                }
                AuthState state = states.get(online.getUniqueId());
                if (state != null && accountKey.equals(state.accountKey())) {
                    core.scheduler().entity(online, () -> core.devices().clearCookie(online));
                }
            }
        });
        return removed;
    }

    private void onWrongPassword(Player player, AuthState state, String action) {
        long now = System.currentTimeMillis();
        // fail records the attempt and returns the new failure count, the lock flag and the wait.
        AttemptLimiter.Verdict verdict = limiter.fail(state.address(), state.name(), now);
        failures.incrementAndGet();

        history(now, state.accountKey(), state.name(), state.address(), action, "FAIL", null);
        if (core.settings().consoleAttempts()) {
            core.logger().info("Password sbagliata per " + state.name() + " da " + state.address()
                    + " (" + verdict.failures() + "° tentativo).");
        }
        // The report starts just past half the maximum. With maxAttempts 5, the threshold is 5/2+1
        // = 3, so the third and later failures are reported; with 4, it is also 3.
        if (verdict.failures() >= core.settings().maxAttempts() / 2 + 1) {
            core.control().report("attempts", verdict.failures() + " failed attempts for "
                    + state.name() + " from " + state.address());
        }

        // A lock kicks with the remaining lock time. Otherwise, with kickOnMaxAttempts set,
        // reaching maxAttempts kicks, and in any other case the player is told how many tries are
        // left.
        if (verdict.locked()) {
            kick(player, "login.locked", "time", core.messages().duration(player, verdict.waitMillis()));
            return;
        }
        if (core.settings().kickOnMaxAttempts() && verdict.failures() >= core.settings().maxAttempts()) {
            kick(player, "login.too-many", "time", core.messages().duration(player, verdict.waitMillis()));
            return;
        }
        // left is clamped at 0. With maxAttempts 5, three failures show 2 and six failures show 0.
        core.messages().send(player, "login.wrong-password",
                "left", String.valueOf(Math.max(0, core.settings().maxAttempts() - verdict.failures())),
                "time", core.messages().duration(player, verdict.waitMillis()));
    }

    private void refuse(Player player, AttemptLimiter.Verdict verdict) {
        // Shows the lock message when locked and the wait message otherwise; both show the wait
        // time.
        core.messages().send(player, verdict.locked() ? "login.locked" : "login.wait",
                "time", core.messages().duration(player, verdict.waitMillis()));
    }

    public void kick(Player player, String key, Object... placeholders) {
        // The message is rendered on the calling thread for the player, and the kick runs on the
        // player's thread.
        Component message = core.messages().render(player, key, placeholders);
        core.scheduler().entity(player, () -> player.kick(message));
    }

    private void clearChat(Player player) {
        if (!core.settings().clearChatAfterAuth()) {
            return;
        }
        int lines = core.settings().clearChatLines();
        // Sends the configured number of empty lines; zero or a negative count sends none.
        for (int i = 0; i < lines; i++) {
            player.sendMessage(Component.empty());
        }
    }

    // ---- history -------------------------------------------------------------

    public void history(long when, String key, String name, String address, String action, String result, String detail) {
        // The in-memory row leaves out the account key; only the repository write receives it.
        AccountRepository.HistoryRow row =
                new AccountRepository.HistoryRow(when, name, address, action, result, detail);
        synchronized (recentHistory) {
            // The newest row goes in at index 0, and the tail is trimmed so at most 50 rows
            // remain.
            recentHistory.add(0, row);
            while (recentHistory.size() > 50) {
                recentHistory.remove(recentHistory.size() - 1);
            }
        }
        // Without the licensed history feature, the row lives only in the in-memory list.
        if (!core.license().limits().loginHistory()) {
            // Without the login history feature, only the recent events are kept, in memory.
            return;
        }
        // The repository write runs async, so callers on any thread return at once.
        core.scheduler().async(() ->
                core.accounts().history(when, key, name, address, action, result, detail));
    }

    public List<AccountRepository.HistoryRow> memoryHistory() {
        synchronized (recentHistory) {
            // Returns a copy taken under the lock, so callers can iterate while history keeps
            // adding rows.
            return new ArrayList<>(recentHistory);
        }
    }

    // ---- queries -------------------------------------------------------------

    public AuthState state(Player player) {
        // A null-safe lookup that, unlike state(Player, String), sends no message and notes no
        // error.
        return player == null ? null : states.get(player.getUniqueId());
    }

    public boolean authenticated(Player player) {
        AuthState state = state(player);
        return state != null && state.authenticated();
    }

    public boolean pending(Player player) {
        AuthState state = state(player);
        return state != null && state.pending();
    }

    public Map<UUID, AuthState> states() {
        // Callers receive the live concurrent map itself.
        return states;
    }

    public long logins() {
        return logins.get();
    }

    public long registrations() {
        return registrations.get();
    }

    public long failures() {
        return failures.get();
    }

    // ---- housekeeping --------------------------------------------------------

    /** Re-sends the prompt to whoever is still waiting, until they answer it. */
    public void tick() {
        long now = System.currentTimeMillis();
        long every = core.settings().reminderMillis();
        // A zero or negative interval disables reminders.
        if (every <= 0) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            AuthState state = states.get(player.getUniqueId());
            // Skips players with no state, players not pending and players whose last prompt is
            // not yet due. prompt then stamps the time again.
            if (state == null || !state.pending() || !state.promptDue(now, every)) {
                continue;
            }
            // Each reminder is sent on that player's own thread, with the online check repeated
            // there.
            core.scheduler().entity(player, () -> {
                if (player.isOnline()) {
                    prompt(player, state);
                }
            });
        }
    }

    /** Drops the decisions left waiting for the join, and re-counts connections per address for the anti-bot. */
    public void purge() {
        long now = System.currentTimeMillis();
        // Lets the limiter drop its expired records.
        limiter.purge(now);

        // A decision whose join never came is dropped after two minutes.
        pendingAt.entrySet().removeIf(entry -> {
            // Entries younger than 120,000 ms stay; older ones are removed from both maps
            // together.
            if (now - entry.getValue() < 120_000L) {
                return false;
            }
            pendingDecisions.remove(entry.getKey());
            return true;
        });

        // Counts states per lower-cased address. For example, two states at address A and one at B
        // give A=2 and B=1, and the anti-bot reconciles its counters against these counts.
        Map<String, Integer> online = new HashMap<>();
        for (AuthState state : states.values()) {
            online.merge(state.address().toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        core.antiBot().reconcile(online);
    }
}
