/*
 * Builds and holds one instance of every service the login plugin uses, and hands them out through
 * accessor methods. The constructor first creates the config, message, scheduler, error and label
 * helpers, which need only the plugin or each other. It then creates each feature service and
 * passes it this core, so those services reach their peers through the accessors below. The
 * database and account repository are not built here: both stay null until database(Database) is
 * called, and that call also wraps the given database in a new repository. A volatile enabled flag
 * lets any thread read or change the on/off state.
 */
package net.lorletix.login;

import java.net.InetSocketAddress;
import java.util.logging.Logger;

import net.lorletix.login.antibot.AntiBotService;
import net.lorletix.login.auth.AccountRepository;
import net.lorletix.login.auth.AuthService;
import net.lorletix.login.auth.PremiumService;
import net.lorletix.login.auth.RecoveryService;
import net.lorletix.login.auth.TrustedDevices;
import net.lorletix.login.auth.TwoFactorFlow;
import net.lorletix.login.auth.TwoFactorService;
import net.lorletix.login.command.AuthCommands;
import net.lorletix.login.core.command.CommandLabels;
import net.lorletix.login.core.config.ConfigService;
import net.lorletix.login.core.diag.ErrorReporter;
import net.lorletix.login.core.gui.MenuLayout;
import net.lorletix.login.core.storage.Database;
import net.lorletix.login.core.task.Scheduler;
import net.lorletix.login.core.text.MessageService;
import net.lorletix.login.export.AccountExporter;
import net.lorletix.login.gui.LoginGui;
import net.lorletix.login.integration.ControlBridge;
import net.lorletix.login.integration.SuiteBridge;
import net.lorletix.login.license.LicenseService;
import net.lorletix.login.limbo.LimboService;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Contenitore delle dipendenze: riceve il plugin e fornisce i servizi agli
 * altri componenti.
 */
public final class LoginCore {

    private final Plugin plugin;
    private final Logger logger;
    /**
     * Field initializers run before the constructor body, so this epoch-millisecond timestamp is
     * taken when construction starts and never changes afterwards.
     */
    private final long startedAt = System.currentTimeMillis();

    private final ConfigService configs;
    private final MessageService messages;
    private final Scheduler scheduler;
    private final ErrorReporter errors;

    /**
     * Starts with the defaults declared in Settings. Nothing in this class calls its load method,
     * so the values stay at those defaults until load is called on the object returned by
     * settings().
     */
    private final Settings settings = new Settings();

    private final CommandLabels labels;
    /**
     * Both database and accounts stay null until database(Database) is called, so their accessors
     * return null before then.
     */
    private Database database;
    private AccountRepository accounts;

    private final LicenseService license;
    private final PremiumService premium;
    private final AuthService auth;
    private final TwoFactorService twoFactor;
    private final TwoFactorFlow twoFactorFlow;
    private final RecoveryService recovery;
    private final TrustedDevices devices;
    private final LimboService limbo;
    private final AntiBotService antiBot;
    private final LoginGui gui;
    private final AuthCommands commands;
    private final ControlBridge control;
    private final SuiteBridge suite;
    private final AccountExporter exporter;

    /**
     * Volatile so that a change made on one thread through enabled(boolean) is seen by readers on
     * other threads; it starts true.
     */
    private volatile boolean enabled = true;

    public LoginCore(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        this.configs = new ConfigService(plugin);
        this.messages = new MessageService(configs);
        this.scheduler = new Scheduler(plugin);
        this.errors = new ErrorReporter(logger);

        this.labels = new CommandLabels(logger, plugin.getName());

        // Each service gets this core while the constructor is still running. If a service
        // constructor reads another service through an accessor, it sees only those assigned on
        // earlier lines; the ones assigned later are still null. The order of these lines
        // therefore matters for any constructor that does so.
        this.license = new LicenseService(this);
        this.premium = new PremiumService(this);
        this.auth = new AuthService(this);
        this.twoFactor = new TwoFactorService(this);
        this.twoFactorFlow = new TwoFactorFlow(this);
        this.recovery = new RecoveryService(this);
        this.devices = new TrustedDevices(this);
        this.limbo = new LimboService(this);
        this.antiBot = new AntiBotService(this);
        this.gui = new LoginGui(this);
        this.commands = new AuthCommands(this);
        this.control = new ControlBridge(this);
        this.suite = new SuiteBridge(this);
        this.exporter = new AccountExporter(this);
    }

    public Plugin plugin() {
        return plugin;
    }

    public Logger logger() {
        return logger;
    }

    public long startedAt() {
        return startedAt;
    }

    public ConfigService configs() {
        return configs;
    }

    public MessageService messages() {
        return messages;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public ErrorReporter errors() {
        return errors;
    }

    /** Valori della configurazione principale. */
    public Settings settings() {
        return settings;
    }

    public CommandLabels labels() {
        return labels;
    }

    public Database database() {
        return database;
    }

    public void database(Database value) {
        this.database = value;
        // A new repository is built on every call, so accounts always wraps the database most
        // recently set rather than an earlier one.
        this.accounts = new AccountRepository(value);
    }

    public AccountRepository accounts() {
        return accounts;
    }

    /** Layout della schermata di accesso. */
    public MenuLayout layout(String section) {
        // Always reads the given section from the fixed file menus/login.yml. A fresh MenuLayout
        // is built on each call; nothing is cached between calls.
        return new MenuLayout(configs.get("menus/login.yml"), messages, section);
    }

    /** Layout di una maschera qualunque, da un file indicato. */
    public MenuLayout layout(String file, String section) {
        // Works like the login layout, but the file path is chosen by the caller and passed
        // straight to configs.get.
        return new MenuLayout(configs.get(file), messages, section);
    }

    public LicenseService license() {
        return license;
    }

    public PremiumService premium() {
        return premium;
    }

    public AuthService auth() {
        return auth;
    }

    public TwoFactorService twoFactor() {
        return twoFactor;
    }

    public TwoFactorFlow twoFactorFlow() {
        return twoFactorFlow;
    }

    public RecoveryService recovery() {
        return recovery;
    }

    public TrustedDevices devices() {
        return devices;
    }

    public LimboService limbo() {
        return limbo;
    }

    public AntiBotService antiBot() {
        return antiBot;
    }

    public LoginGui gui() {
        return gui;
    }

    public AuthCommands commands() {
        return commands;
    }

    public ControlBridge control() {
        return control;
    }

    public SuiteBridge suite() {
        return suite;
    }

    public AccountExporter exporter() {
        return exporter;
    }

    public String version() {
        // Read from the plugin metadata on each call rather than stored in a field.
        return plugin.getPluginMeta().getVersion();
    }

    public boolean enabled() {
        return enabled;
    }

    public void enabled(boolean value) {
        this.enabled = value;
    }

    /** Indirizzo del giocatore, o "?" se non noto. */
    public String address(Player player) {
        // Three cases give "?": no player, no socket address, or a socket whose InetAddress is
        // null, which is the case for an unresolved address. Otherwise the result is the address
        // in text form, such as 127.0.0.1.
        if (player == null) {
            return "?";
        }
        InetSocketAddress socket = player.getAddress();
        if (socket == null || socket.getAddress() == null) {
            return "?";
        }
        return socket.getAddress().getHostAddress();
    }
}
