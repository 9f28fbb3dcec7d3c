package net.lorletix.login;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.lorletix.login.api.ShadowLoginAPI;
import net.lorletix.login.api.ShadowLoginProvider;
import net.lorletix.login.command.AdminCommand;
import net.lorletix.login.command.PlayerCommand;
import net.lorletix.login.core.command.ShadowCommand;
import net.lorletix.login.core.config.ConfigFile;
import net.lorletix.login.core.gui.MenuManager;
import net.lorletix.login.core.storage.Database;
import net.lorletix.login.integration.ConflictCheck;
import net.lorletix.login.license.License;
import net.lorletix.login.license.LicenseService;
import net.lorletix.login.license.Limits;
import net.lorletix.login.limbo.ConnectionListener;
import net.lorletix.login.limbo.LimboListener;
import net.lorletix.login.metrics.Metrics;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point. Builds the {@link LoginCore}, starts the licence, opens the
 * storage, wires the listeners, registers the commands, exposes the API and
 * starts the optional integrations.
 */
public final class ShadowLoginPlugin extends JavaPlugin {

    private LoginCore core;
    private AdminCommand adminCommand;
    private Metrics metrics;

    // ------------------------------------------------------------------
    //  Avvio
    // ------------------------------------------------------------------

    @Override
    public void onEnable() {
        // Start time for the elapsed milliseconds shown in the banner.
        final long start = System.currentTimeMillis();

        this.core = new LoginCore(this);

        // 1. Configuration.
        this.core.configs().load();
        // This same main config is later passed to the Database constructor.
        final ConfigFile main = this.core.configs().main();
        this.core.settings().load(main);
        // Configuration problems are only logged, and startup continues with whatever load
        // produced.
        final List<String> problems = this.core.configs().problems();
        if (!problems.isEmpty()) {
            this.getLogger().warning("Problemi di configurazione (" + problems.size() + "):");
            for (final String problem : problems) {
                this.getLogger().warning("  " + problem);
            }
        }

        this.core.messages().load();
        this.core.auth().reload();
        this.core.antiBot().reload();

        // 2. Licence. Before storage, because storage depends on its limits.
        this.core.license().onUpgrade(this::reloadEverything);
        this.core.license().start();

        // 3. Conflict check: if another login plugin is present and the settings refuse it, the core is turned off.
        final List<String> conflicts = ConflictCheck.found();
        // A conflict only turns the core off when the settings refuse other login plugins.
        // Otherwise both plugins run together.
        if (!conflicts.isEmpty() && this.core.settings().refuseOtherLoginPlugins()) {
            // With the core off, storage still opens and the admin command still registers. Only
            // the login listeners, player commands and join handling are skipped.
            this.core.enabled(false);
            this.getLogger().severe("=================================================");
            this.getLogger().severe(" Trovato un altro plugin di accesso:");
            for (final String conflict : conflicts) {
                this.getLogger().severe("   - " + conflict);
            }
            this.getLogger().severe("");
            this.getLogger().severe(" ShadowLogin NON gestira' l'ingresso: due plugin che");
            this.getLogger().severe(" lo fanno insieme significano nessuno che lo fa, e");
            this.getLogger().severe(" prima o poi qualcuno entra senza password.");
            this.getLogger().severe("");
            this.getLogger().severe(" Togli l'altro plugin e riavvia. Nel frattempo i");
            this.getLogger().severe(" comandi di amministrazione restano disponibili:");
            this.getLogger().severe("   /shadowlogin export   per portare via gli account");
            this.getLogger().severe("=================================================");
        }

        // 4. Storage.
        try {
            // The database takes the MySQL permission from the licence limits, so it must open
            // after the licence has started above. A failure here stops the whole plugin.
            this.core.database(new Database(this, main, this.core.license().limits().mysql()));
        } catch (final Exception failure) {
            this.getLogger().severe("Non si e' potuto aprire il database: " + failure.getMessage());
            this.getLogger().severe("ShadowLogin non si avvia: senza il posto dove stanno le");
            this.getLogger().severe("password, l'unica alternativa sarebbe far entrare tutti.");
            // Returning here means no listener, command, API or task is registered. onDisable
            // still runs, with core set and database null, which is why onDisable checks for null.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // 5. Listeners.
        final PluginManager manager = Bukkit.getPluginManager();
        manager.registerEvents(new MenuManager(), this);
        // This listener is registered even when the core is off, unlike the two below.
        manager.registerEvents(this.core.suite(), this);          // Sempre, anche se il core e' inattivo.
        if (this.core.enabled()) {
            // Dopo il conflitto non si registra niente che gestisca l'accesso.
            manager.registerEvents(new ConnectionListener(this.core), this);
            manager.registerEvents(new LimboListener(this.core), this);
        }

        // 6. Commands.

        final Map<String, List<String>> aliases = this.commandAliases();

        this.adminCommand = new AdminCommand(this.core);
        // The admin command is created once, before the lifecycle handler. Both the handler and
        // the purge timer use this same instance.
        this.core.commands().admin(this.adminCommand);

        // First build: every label, short and namespaced, is treated as ours.
        this.core.commands().build(this.allLabels(aliases), label -> true);

        // This handler builds new PlayerCommand objects each time it runs. The admin command goes
        // in before the enabled check, so export stays usable after a conflict.
        this.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            this.register(event.registrar(), this.adminCommand);
            if (!this.core.enabled()) {
                return; // Non si registra NESSUN comando di accesso: l'account lo gestisce l'altro plugin.
            }
            // Each command with its full name and its aliases.
            this.register(event.registrar(), new PlayerCommand(this.core, PlayerCommand.Kind.LOGIN, "login", aliases.get("login").subList(1, aliases.get("login").size()), "Log in with your password"));
            this.register(event.registrar(), new PlayerCommand(this.core, PlayerCommand.Kind.REGISTER, "register", aliases.get("register").subList(1, aliases.get("register").size()), "Create your account"));
            this.register(event.registrar(), new PlayerCommand(this.core, PlayerCommand.Kind.CHANGE_PASSWORD, "changepassword", aliases.get("changepassword").subList(1, aliases.get("changepassword").size()), "Change your password"));
            this.register(event.registrar(), new PlayerCommand(this.core, PlayerCommand.Kind.LOGOUT, "logout", aliases.get("logout").subList(1, aliases.get("logout").size()), "End your session"));
            this.register(event.registrar(), new PlayerCommand(this.core, PlayerCommand.Kind.TWO_FACTOR, "2fa", aliases.get("2fa").subList(1, aliases.get("2fa").size()), "Two-factor authentication"));
            this.register(event.registrar(), new PlayerCommand(this.core, PlayerCommand.Kind.RECOVER, "recover", aliases.get("recover").subList(1, aliases.get("recover").size()), "Recover access to your account"));
            this.register(event.registrar(), new PlayerCommand(this.core, PlayerCommand.Kind.MENU, "loginmenu", aliases.get("loginmenu").subList(1, aliases.get("loginmenu").size()), "Open the login screen"));
            // The map key is "remember" but the full label is "rememberme". Lookups use the key,
            // and the name must match the list's first element.
            this.register(event.registrar(), new PlayerCommand(this.core, PlayerCommand.Kind.REMEMBER, "rememberme", aliases.get("remember").subList(1, aliases.get("remember").size()), "Remember this device"));
        });

        // One tick later, once the commands are registered: records the labels and announces them.
        this.core.scheduler().globalLater(() -> {
            // values.get(0) is the full label, so every list must be non-empty. With the core off
            // only "admin" was registered, so only its labels are recorded.
            for (final Map.Entry<String, List<String>> entry : aliases.entrySet()) {
                if (!this.core.enabled() && !entry.getKey().equals("admin")) {
                    continue;
                }
                final List<String> values = entry.getValue();
                this.core.labels().record(entry.getKey(), values.get(0), values.subList(1, values.size()));
            }
            this.core.labels().announce();
            // Second build: only the labels that are really ours are treated as managed.
            this.core.commands().build(this.allLabels(aliases), this.core.labels()::ours);
        }, 1L);

        // 7. API.
        final ShadowLoginAPI api = new ShadowLoginProvider(this.core);
        Bukkit.getServicesManager().register(ShadowLoginAPI.class, api, this, ServicePriority.Normal);

        // 8. Integrations. An error here must not bring down the core, which already works.
        try {
            this.core.suite().enable();
            this.core.control().start();
        } catch (final Throwable failure) {
            this.getLogger().warning("Un'integrazione facoltativa non si e' avviata: " + failure);
        }

        // The players already on the server, if the plugin starts late: they are asked to log in now.
        if (this.core.enabled() && !Bukkit.getOnlinePlayers().isEmpty()) {
            this.getLogger().warning("Il plugin e' partito con " + Bukkit.getOnlinePlayers().size() + " giocatori gia' collegati: gli viene chiesto l'accesso adesso.");
            for (final Player player : Bukkit.getOnlinePlayers()) {
                // The lambda captures player so each scheduled call handles its own player.
                this.core.scheduler().entity(player, () -> this.core.auth().onJoin(player));
            }
        }

        // 9. Periodic tasks.
        this.sanityChecks();
        this.startTasks();
        // The chart values are suppliers, so they read the settings current at send time,
        // including any changes from reloadEverything.
        this.metrics = Metrics.create(this, this.core.settings().metricsEnabled())
                .chart("premium_mode", () -> this.core.settings().premiumEnabled() ? this.core.settings().premiumMode().name() : "OFF")
                .chart("identity_mode", () -> this.core.settings().identityMode().name())
                .chart("storage", () -> this.core.database().usingLocalFile() ? "H2" : "MySQL")
                .chart("license", () -> this.core.license().tier().name())
                .chart("antibot", () -> this.core.settings().antiBotEnabled() ? "on" : "off")
                .chart("input", () -> this.core.settings().inputMode().name())
                .chart("trusted_devices", () -> !this.core.settings().trustedDeviceEnabled() ? "off" : (this.core.settings().trustedDeviceAutomatic() ? "automatic" : "on_request"));
        this.metrics.start();

        // The database is non-null here because a failed open returns early in the storage block.
        this.banner(System.currentTimeMillis() - start);
    }

    // ------------------------------------------------------------------
    //  Command labels
    // ------------------------------------------------------------------

    /** The labels coming in for each action, the full one first. */
    private Map<String, List<String>> commandAliases() {
        // Insertion order is kept, so recording, announcing and building all follow this order. In
        // each list the first element is the full command name.
        final Map<String, List<String>> aliases = new LinkedHashMap<>();
        aliases.put("login", List.of("login", "l", "signin"));
        aliases.put("register", List.of("register", "reg", "signup"));
        aliases.put("changepassword", List.of("changepassword", "changepass", "passwd"));
        aliases.put("logout", List.of("logout", "signout"));
        aliases.put("2fa", List.of("2fa", "totp", "twofactor"));
        aliases.put("recover", List.of("recover", "recovery"));
        aliases.put("loginmenu", List.of("loginmenu", "logingui"));
        aliases.put("remember", List.of("rememberme", "trustdevice"));
        aliases.put("admin", List.of("shadowlogin", "slogin", "shadowauth", "slg"));
        return aliases;
    }

    /**
     * The full label set: the visible short ones, plus the namespaced form of the full label.
     */
    private Map<String, List<String>> allLabels(final Map<String, List<String>> aliases) {
        final Map<String, List<String>> out = new LinkedHashMap<>();
        for (final Map.Entry<String, List<String>> entry : aliases.entrySet()) {
            final List<String> values = new ArrayList<>(entry.getValue());
            // For example, "login" becomes [login, l, signin, shadowlogin:login], and the admin
            // entry gains "shadowlogin:shadowlogin". The caller's lists are immutable (List.of),
            // so they are copied before adding.
            values.add("shadowlogin:" + entry.getValue().get(0));
            out.put(entry.getKey(), values);
        }
        return out;
    }

    /** Registers a {@link ShadowCommand} with Paper's command registrar. */
    private void register(final Commands registrar, final ShadowCommand command) {
        registrar.register(command.name(), command.descriptionText(), command.aliases(), command);
    }

    /** Warns about setting combinations that conflict or weaken security. */
    private void sanityChecks() {
        final Settings settings = this.core.settings();

        // For example, a PIN of 4 against a minimum of 6 rejects every keypad PIN. This is checked
        // only when the GUI is allowed.
        if (settings.guiAllowed() && settings.pinLength() < settings.minLength()) {
            this.getLogger().warning("login.gui.pin-length e' " + settings.pinLength() + " ma security.password.min-length e' " + settings.minLength() + ": nessun PIN scritto con la tastiera sarebbe accettabile. Alza il PIN o abbassa la lunghezza minima.");
        }
        if (settings.requireLetterAndDigit() && settings.guiAllowed()) {
            this.getLogger().warning("security.password.require-letter-and-digit e' acceso e la tastiera numerica e' disponibile: un PIN di sole cifre non passera' mai il controllo. Spegni uno dei due.");
        }
        if (!settings.premiumEnabled() && settings.protectNames()) {
            this.getLogger().info("premium.enabled e' spento: anche la protezione dei nomi ufficiali resta spenta, perche' ha bisogno della stessa richiesta.");
        }
        if (settings.sessionsEnabled() && !settings.sessionRequiresSameIp()) {
            this.getLogger().warning("session.require-same-ip e' spento: una sessione aperta vale da qualunque indirizzo del mondo, e la password serve una volta sola per tutta la sua durata. Accendilo, a meno che tu non sappia bene perche' lo stai spegnendo.");
        }
    }

    /** The periodic work. */
    private void startTasks() {
        // Counted in ticks: once per second.
        this.core.scheduler().globalTimer(() -> {
            try {
                // tick runs only while the core is enabled. The purge tasks below run in either
                // state.
                if (this.core.enabled()) {
                    this.core.auth().tick();
                }
            } catch (final Exception failure) {
                this.core.errors().report(failure, "promemoria di accesso");
            }
        }, 20L, 20L);

        this.core.scheduler().asyncTimer(() -> {
            try {
                this.core.auth().purge();
                this.core.twoFactorFlow().purge();
                if (this.adminCommand != null) {
                    this.adminCommand.purge();
                }
            } catch (final Exception failure) {
                this.core.errors().report(failure, "pulizia periodica");
            }
        }, 30_000L, 30_000L);

        // Database cleanup: stale registrations, expired recovery entries, old premium cache entries and devices.
        this.core.scheduler().asyncTimer(() -> {
            try {
                final long now = System.currentTimeMillis();
                // purgeRegistrations gets a cutoff time (now minus the registration window), while
                // purgeRecovery gets now itself. purgePremium also gets a cutoff, now minus the
                // cache lifetime.
                this.core.accounts().purgeRegistrations(now - this.core.settings().registrationWindowMillis());
                this.core.accounts().purgeRecovery(now);
                this.core.accounts().purgePremium(now - this.core.settings().premiumCacheMillis());
                this.core.devices().purge();
            } catch (final Exception failure) {
                this.core.errors().report(failure, "pulizia del database");
            }
        }, 3_600_000L, 3_600_000L);
    }

    // ------------------------------------------------------------------
    //  Spegnimento e reload
    // ------------------------------------------------------------------

    /** Everything that depends on the configs, brought back up in the right order. */
    public void reloadEverything() {
        // This follows the same order as the configuration block of onEnable. Settings read the
        // main config only after the configs have reloaded. It is also the licence-upgrade
        // callback registered in onEnable. It neither reopens storage nor re-registers listeners
        // or commands.
        this.core.configs().load();
        this.core.settings().load(this.core.configs().main());
        this.core.messages().load();
        this.core.auth().reload();
        this.core.antiBot().reload();
    }

    @Override
    public void onDisable() {
        // core is null only if onEnable never got as far as building the LoginCore.
        if (this.core == null) {
            return; // Mai avviato.
        }
        this.core.gui().closeAll();
        this.core.control().flush();
        // Tasks are cancelled before the database closes, so the periodic cleanups stop being
        // scheduled against a closed store.
        this.core.scheduler().cancelAll();
        Bukkit.getServicesManager().unregisterAll(this);
        this.core.limbo().clearMemory();

        // database is null when opening it failed in onEnable.
        if (this.core.database() != null) {
            this.core.database().close();
        }
        this.getLogger().info("ShadowLogin fermato correttamente.");
    }

    // ------------------------------------------------------------------
    //  Avvio in console
    // ------------------------------------------------------------------

    private void banner(final long elapsed) {
        final Logger log = this.getLogger();
        log.info("+-- ShadowLogin " + this.getPluginMeta().getVersion() + " ---------------------");
        log.info("|  Server     " + Bukkit.getMinecraftVersion() + " | Java " + System.getProperty("java.version") + " | Folia: " + (this.core.scheduler().isFolia() ? "si" : "no"));
        log.info("|  Modalita'  " + (Bukkit.getOnlineMode() ? "online-mode (Mojang verifica)" : "offline-mode (verifichiamo noi)"));
        log.info("|  Licenza    " + this.licenceLine());
        log.info("|  Storage    " + this.core.database().description());
        log.info("|  Account    " + this.core.accounts().count());
        log.info("|  Accesso    " + (this.core.enabled() ? "gestito da noi" : "SPENTO: c'e' un altro plugin di accesso"));
        log.info("|  Ufficiali  " + (this.core.settings().premiumEnabled()
                ? this.core.settings().premiumMode().name() + (this.core.settings().forcePassword() ? " + password" : "")
                : "spento"));
        log.info("|  Identita'  " + this.core.settings().identityMode() + " / " + this.core.settings().onUuidMismatch());
        log.info("|  Antibot    " + this.core.antiBot().status());
        log.info("|  Suite      " + this.core.suite().status());
        log.info("|  Lingue     " + this.core.messages().languages().size() + " | predefinita " + this.core.messages().defaultLocale());
        log.info("|  Avvio      " + elapsed + " ms");
        log.info("+-------------------------------------------------");
    }

    private String licenceLine() {
        final LicenseService service = this.core.license();
        final License licence = service.license();
        // This switch expression has no default, so adding a value to Tier stops it compiling
        // until a case is added.
        final String tier = switch (service.tier()) {
            case CREATOR -> "creatore";
            case PREMIUM -> "Premium";
            case FREE -> "GRATUITA";
        };
        // A missing licence object falls back to the free description even when the tier is not
        // FREE.
        if (licence == null || service.tier() == LicenseService.Tier.FREE) {
            return tier + " - max " + Limits.FREE.maxAccounts() + " account, niente riconoscimento degli account ufficiali";
        }
        return tier + " - " + licence.describe();
    }

    public LoginCore core() {
        return this.core;
    }
}
