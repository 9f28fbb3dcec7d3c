/*
 * Holds every tunable value of the login plugin in one mutable object whose fields start at
 * built-in defaults. load overwrites them by reading each key of a ConfigFile with its own
 * fallback and, for integers, the bounds passed to getInt. A few values are derived or repaired
 * after reading: the password length pair, the premium cache and report intervals, and the device
 * cookie name, with ConfigFile.report used to flag a bad entry. Other classes read the values
 * through plain getters and through guiAllowed and chatAllowed, which are derived from the input
 * mode; summary builds short status lines from the current values.
 */
package net.lorletix.login;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.login.auth.IdentityPolicy;
import net.lorletix.login.core.config.ConfigFile;

/**
 * Impostazioni lette dal config.yml, raccolte in un punto solo.
 */
public final class Settings {

    /** Lingua di partenza per chi non ne ha una. */
    private String defaultLocale = "it_IT";

    //  Password 

    private int hashCost = 12;
    /**
     * summary labels hashCost as the bcrypt cost; load reads it with bounds 4 and 31.
     */
    private boolean rehashOnLogin = true;

    /**
     * load reads the minimum with bounds 1 to 64 and the maximum with bounds 8 to 256, then
     * repairs a maximum that falls below the minimum.
     */
    private int minLength = 6;
    private int maxLength = 64;
    private boolean requireLetterAndDigit = false;
    private boolean forbidNameAsPassword = true;
    /**
     * load keeps the entries trimmed and lower-cased; the LinkedHashSet drops duplicates and keeps
     * the order of the config list.
     */
    private final Set<String> forbiddenPasswords = new LinkedHashSet<>();

    //  Tentativi 

    private int maxAttempts = 5;
    /**
     * 600000 ms is ten minutes, the same as the fallback load uses for security.attempts.window.
     */
    private long attemptWindowMillis = 600000L;
    /**
     * The base wait is 5000 ms (five seconds) and the ceiling is 600000 ms (ten minutes).
     */
    private long backoffBaseMillis = 5000L;
    private long backoffMaxMillis = 600000L;
    /**
     * The default of 10 is above the maxAttempts default of 5, but load bounds the two values
     * separately, so nothing here keeps lockAfterAttempts above maxAttempts.
     */
    private int lockAfterAttempts = 10;
    /**
     * 1800000 ms is thirty minutes.
     */
    private long lockMillis = 1800000L;
    private boolean kickOnMaxAttempts = true;

    //  Comportamento dell'accesso 

    private long loginTimeoutMillis = 60000L;
    /**
     * 5000 ms between reminders and 60000 ms, one minute, for the login timeout.
     */
    private long reminderMillis = 5000L;
    private boolean clearChatAfterAuth = true;
    /**
     * load bounds clearChatLines to 0 through 100, so zero lines is a valid setting.
     */
    private int clearChatLines = 30;

    //  Premium 

    private boolean premiumEnabled = true;
    private PremiumMode premiumMode = PremiumMode.AUTO;
    private boolean trustProxyAuthentication = true;
    private boolean forcePassword = false;
    private boolean protectNames = true;
    private long lookupTimeoutMillis = 3000L;
    /**
     * 259200000 ms is 72 hours, matching the default cache-hours value of 72 in load.
     */
    private long premiumCacheMillis = 259200000L;
    private LookupFailure onLookupFailure = LookupFailure.CACHE_THEN_PASSWORD;
    private String premiumApiUrl = "https://api.mojang.com/users/profiles/minecraft/";

    //  Identita' 

    private IdentityPolicy.Mode identityMode = IdentityPolicy.Mode.UUID;
    /**
     * DENY is the fallback load also uses when identity.on-uuid-mismatch is missing or not
     * accepted by getEnum.
     */
    private UuidMismatch onUuidMismatch = UuidMismatch.DENY;

    //  Sessione e dispositivi ricordati 

    private boolean trustedDeviceEnabled = true;

    /** Se il dispositivo viene ricordato senza chiedere conferma. */
    private boolean trustedDeviceAutomatic = false;
    /**
     * 2592000000 ms is thirty days. The value exceeds the int range, which is why the literal
     * needs the L suffix.
     */
    private long trustedDeviceMillis = 2592000000L;
    private int trustedDeviceMax = 3;
    /**
     * After a load with a non-null config, this holds only a-z, 0-9, dot, underscore and hyphen,
     * and is never empty.
     */
    private String trustedDeviceCookie = "trust";
    private boolean trustedDeviceSkipsTwoFactor = false;
    private long trustedDeviceTimeoutMillis = 1500L;

    private boolean sessionsEnabled = true;
    /**
     * 1800000 ms is thirty minutes; summary shows this default as "30 minuti".
     */
    private long sessionMillis = 1800000L;
    private boolean sessionRequiresSameIp = true;

    //  Doppio fattore 

    private boolean twoFactorEnabled = true;
    private String twoFactorIssuer = "ShadowLogin";
    /**
     * load bounds the window to 0 through 5 and the backup codes to 0 through 20, so zero backup
     * codes is a valid setting.
     */
    private int twoFactorWindow = 1;
    private int backupCodes = 8;

    //  Recupero 

    private boolean questionEnabled = true;
    private int staffCodeLength = 8;
    /**
     * 900000 ms is fifteen minutes; load bounds the code length to 6 through 24.
     */
    private long staffCodeMillis = 900000L;

    //  Camera di attesa 

    private boolean limboEnabled = true;
    private boolean limboUseSpawn = true;
    private String limboWorld = "";
    /**
     * limboX and limboZ start at 0 here, but load falls back to 0.5 when the keys are missing. The
     * values therefore differ before and after the first load if the config lacks those keys.
     */
    private double limboX;
    private double limboY = 320;
    private double limboZ;
    private float limboYaw = 0;
    private float limboPitch = 0;
    private double limboRadius = 3;

    private boolean hidePlayers = true;
    private boolean blindness = true;
    private boolean hideInventory = true;
    private boolean freezeHunger = true;

    //  Anti-bot 

    private boolean antiBotEnabled = true;
    private int maxConnectionsPerIp = 3;
    private int maxRegistrationsPerIp = 2;
    /**
     * 86400000 ms is one day.
     */
    private long registrationWindowMillis = 86400000L;
    /**
     * load requires at least 2 connections for the join-rate threshold; the window defaults to
     * 5000 ms.
     */
    private int joinRateThreshold = 8;
    private long joinRateWindowMillis = 5000L;
    private boolean adaptive = true;
    /**
     * 300000 ms is five minutes.
     */
    private long adaptiveDurationMillis = 300000L;
    /**
     * The default regex allows 3 to 16 letters, digits or underscores. load stores whatever string
     * the config gives, without compiling it.
     */
    private String namePattern = "^[A-Za-z0-9_]{3,16}$";
    private boolean strictBlocksRegistrations = true;

    //  Interfaccia 

    private InputMode inputMode = InputMode.BOTH;
    private boolean guiOnJoin = false;
    private int pinLength = 6;
    private boolean hideJoinMessageUntilLogin = true;
    private boolean controlReports = true;
    /**
     * 60000 ms is one minute; after load the value is never below 10000 ms.
     */
    private long controlReportMillis = 60000L;
    private boolean basicsSpawn = true;
    private boolean permissionsHold = true;
    private boolean refuseOtherLoginPlugins = true;
    private boolean useForwardedAddress = true;
    private boolean metricsEnabled = true;
    private boolean consoleAttempts = true;
    /**
     * 120 ms, read by load with getMillis.
     */
    private long clickDelayMillis = 120L;

    /** Legge i valori dal config, tenendo i default per quelli mancanti. */
    public void load(ConfigFile config) {
        // With a null config, load returns at once and keeps the current values: the declared
        // defaults on first use, or the values from the last load.
        if (config == null) {
            return;
        }

        defaultLocale = config.getString("messages.default-locale", "it_IT");

        hashCost = config.getInt("security.hash.cost", 12, 4, 31);
        rehashOnLogin = config.getBool("security.hash.rehash-on-login", true);

        minLength = config.getInt("security.password.min-length", 6, 1, 64);
        maxLength = config.getInt("security.password.max-length", 64, 8, 256);
        // The bounds alone allow a min-length of 64 with a max-length of 8. A maximum below the
        // minimum is therefore reported and replaced by the larger of minLength and 64. For
        // example, min 20 with max 10 gives maxLength 64. After this step maxLength is never below
        // minLength.
        if (maxLength < minLength) {
            config.report("security.password.max-length", maxLength,
                    "un numero maggiore di security.password.min-length");
            maxLength = Math.max(minLength, 64);
        }
        requireLetterAndDigit = config.getBool("security.password.require-letter-and-digit", false);
        forbidNameAsPassword = config.getBool("security.password.forbid-name-as-password", true);
        // The set is cleared in place, so a reload drops entries that were removed from the
        // config. Callers holding the set from forbiddenPasswords see the new contents, because
        // that getter returns this same object.
        forbiddenPasswords.clear();
        for (String value : config.getStringList("security.password.forbidden")) {
            if (value != null && !value.isBlank()) {
                // Null or blank entries are skipped. Others are trimmed and lower-cased with
                // Locale.ROOT, so "  Secret1 " is stored as "secret1", and entries that differ
                // only in case are kept once.
                forbiddenPasswords.add(value.trim().toLowerCase(Locale.ROOT));
            }
        }

        maxAttempts = config.getInt("security.attempts.max", 5, 1, 100);
        attemptWindowMillis = config.getMillis("security.attempts.window", 600000L);
        backoffBaseMillis = config.getMillis("security.attempts.backoff-base", 5000L);
        backoffMaxMillis = config.getMillis("security.attempts.backoff-max", 600000L);
        lockAfterAttempts = config.getInt("security.attempts.lock-after", 10, 1, 1000);
        lockMillis = config.getMillis("security.attempts.lock-duration", 1800000L);
        kickOnMaxAttempts = config.getBool("security.attempts.kick-on-max", true);

        loginTimeoutMillis = config.getMillis("security.login-timeout", 60000L);
        reminderMillis = config.getMillis("security.reminder-every", 5000L);
        clearChatAfterAuth = config.getBool("security.clear-chat-after-auth", true);
        clearChatLines = config.getInt("security.clear-chat-lines", 30, 0, 100);

        premiumEnabled = config.getBool("premium.enabled", true);
        premiumMode = config.getEnum("premium.mode", PremiumMode.class, PremiumMode.AUTO);
        trustProxyAuthentication = config.getBool("premium.trust-proxy-authentication", true);
        forcePassword = config.getBool("premium.force-password", false);
        protectNames = config.getBool("premium.protect-names", true);
        lookupTimeoutMillis = config.getMillis("premium.lookup-timeout", 3000L);
        // getInt returns hours, and multiplying by the long literal keeps the product in long
        // arithmetic, so 720 hours gives 2592000000 ms without overflow. The default of 72 gives
        // 259200000 ms, and Math.max keeps the result at least one hour.
        premiumCacheMillis = Math.max(3600000L,
                config.getInt("premium.cache-hours", 72, 1, 720) * 3600000L);
        onLookupFailure = config.getEnum("premium.on-lookup-failure", LookupFailure.class,
                LookupFailure.CACHE_THEN_PASSWORD);
        premiumApiUrl = config.getString("premium.api-url",
                "https://api.mojang.com/users/profiles/minecraft/");

        identityMode = config.getEnum("identity.mode", IdentityPolicy.Mode.class,
                IdentityPolicy.Mode.UUID);
        onUuidMismatch = config.getEnum("identity.on-uuid-mismatch", UuidMismatch.class,
                UuidMismatch.DENY);

        sessionsEnabled = config.getBool("session.enabled", true);
        sessionMillis = config.getMillis("session.duration", 1800000L);
        sessionRequiresSameIp = config.getBool("session.require-same-ip", true);

        trustedDeviceEnabled = config.getBool("trusted-device.enabled", true);
        trustedDeviceAutomatic = config.getBool("trusted-device.automatic", false);
        trustedDeviceMillis = config.getMillis("trusted-device.duration", 2592000000L);
        trustedDeviceMax = config.getInt("trusted-device.max-per-account", 3, 1, 20);
        // Lower-cases the configured name and removes every character other than a-z, 0-9, dot,
        // underscore and hyphen, so "My Trust!" becomes "mytrust". If nothing remains, the entry
        // is reported and the name falls back to "trust".
        trustedDeviceCookie = config.getString("trusted-device.cookie-name", "trust")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "");
        if (trustedDeviceCookie.isBlank()) {
            config.report("trusted-device.cookie-name", "(vuoto)",
                    "un nome fatto di lettere minuscole, cifre, punto, trattino o underscore");
            trustedDeviceCookie = "trust";
        }
        trustedDeviceSkipsTwoFactor = config.getBool("trusted-device.skips-two-factor", false);
        trustedDeviceTimeoutMillis = config.getMillis("trusted-device.read-timeout", 1500L);

        twoFactorEnabled = config.getBool("two-factor.enabled", true);
        twoFactorIssuer = config.getString("two-factor.issuer", "ShadowLogin");
        twoFactorWindow = config.getInt("two-factor.window", 1, 0, 5);
        backupCodes = config.getInt("two-factor.backup-codes", 8, 0, 20);

        questionEnabled = config.getBool("recovery.question.enabled", true);
        staffCodeLength = config.getInt("recovery.staff-code.length", 8, 6, 24);
        staffCodeMillis = config.getMillis("recovery.staff-code.valid-for", 900000L);

        limboEnabled = config.getBool("limbo.enabled", true);
        limboUseSpawn = config.getBool("limbo.use-spawn", true);
        limboWorld = config.getString("limbo.location.world", "");
        // A missing coordinate falls back to 0.5 on X and Z, not to the 0 the fields start with.
        limboX = config.getDouble("limbo.location.x", 0.5);
        limboY = config.getDouble("limbo.location.y", 320);
        limboZ = config.getDouble("limbo.location.z", 0.5);
        // Yaw and pitch are read as doubles and narrowed to float.
        limboYaw = (float) config.getDouble("limbo.location.yaw", 0);
        limboPitch = (float) config.getDouble("limbo.location.pitch", 0);
        limboRadius = config.getDouble("limbo.radius", 3);

        hidePlayers = config.getBool("limbo.hide-players", true);
        blindness = config.getBool("limbo.blindness", true);
        hideInventory = config.getBool("limbo.hide-inventory", true);
        freezeHunger = config.getBool("limbo.freeze-hunger", true);

        antiBotEnabled = config.getBool("antibot.enabled", true);
        maxConnectionsPerIp = config.getInt("antibot.max-connections-per-ip", 3, 1, 100);
        maxRegistrationsPerIp = config.getInt("antibot.max-registrations-per-ip", 2, 1, 100);
        registrationWindowMillis = config.getMillis("antibot.registrations-window", 86400000L);
        joinRateThreshold = config.getInt("antibot.join-rate.connections", 8, 2, 500);
        joinRateWindowMillis = config.getMillis("antibot.join-rate.window", 5000L);
        adaptive = config.getBool("antibot.adaptive.enabled", true);
        adaptiveDurationMillis = config.getMillis("antibot.adaptive.duration", 300000L);
        namePattern = config.getString("antibot.name-pattern", "^[A-Za-z0-9_]{3,16}$");
        strictBlocksRegistrations = config.getBool("antibot.adaptive.block-registrations", true);

        inputMode = config.getEnum("login.input", InputMode.class, InputMode.BOTH);
        guiOnJoin = config.getBool("login.gui.open-on-join", false);
        pinLength = config.getInt("login.gui.pin-length", 6, 4, 12);
        hideJoinMessageUntilLogin = config.getBool("login.hide-join-message-until-login", true);
        controlReports = config.getBool("integrations.shadowcontrol.reports", true);
        // The seconds value, bounded to 10 through 3600, is converted to milliseconds: 60 gives
        // 60000. Math.max keeps the result at least 10000 ms.
        controlReportMillis = Math.max(10000L,
                config.getInt("integrations.shadowcontrol.report-seconds", 60, 10, 3600) * 1000L);
        basicsSpawn = config.getBool("integrations.shadowbasics.spawn-after-login", true);
        permissionsHold = config.getBool("integrations.shadowpermissions.hold-until-login", true);
        refuseOtherLoginPlugins = config.getBool("integrations.refuse-other-login-plugins", true);
        useForwardedAddress = config.getBool("proxy.use-forwarded-address", true);
        metricsEnabled = config.getBool("metrics.enabled", true);
        consoleAttempts = config.getBool("logging.console-attempts", true);

        clickDelayMillis = config.getMillis("login.gui.click-delay", 120L);
    }

    public String defaultLocale() {
        return defaultLocale;
    }

    public int hashCost() {
        return hashCost;
    }

    public boolean rehashOnLogin() {
        return rehashOnLogin;
    }

    public int minLength() {
        return minLength;
    }

    public int maxLength() {
        return maxLength;
    }

    public boolean requireLetterAndDigit() {
        return requireLetterAndDigit;
    }

    public boolean forbidNameAsPassword() {
        return forbidNameAsPassword;
    }

    public Set<String> forbiddenPasswords() {
        // Returns the stored set itself, not a copy. Changes a caller makes to it change this
        // object's state until the next load clears it.
        return forbiddenPasswords;
    }

    public int maxAttempts() {
        return maxAttempts;
    }

    public long attemptWindowMillis() {
        return attemptWindowMillis;
    }

    public long backoffBaseMillis() {
        return backoffBaseMillis;
    }

    public long backoffMaxMillis() {
        return backoffMaxMillis;
    }

    public int lockAfterAttempts() {
        return lockAfterAttempts;
    }

    public long lockMillis() {
        return lockMillis;
    }

    public boolean kickOnMaxAttempts() {
        return kickOnMaxAttempts;
    }

    public long loginTimeoutMillis() {
        return loginTimeoutMillis;
    }

    public long reminderMillis() {
        return reminderMillis;
    }

    public boolean clearChatAfterAuth() {
        return clearChatAfterAuth;
    }

    public int clearChatLines() {
        return clearChatLines;
    }

    public boolean premiumEnabled() {
        return premiumEnabled;
    }

    public PremiumMode premiumMode() {
        return premiumMode;
    }

    public boolean trustProxyAuthentication() {
        return trustProxyAuthentication;
    }

    public boolean forcePassword() {
        return forcePassword;
    }

    public boolean protectNames() {
        return protectNames;
    }

    public long lookupTimeoutMillis() {
        return lookupTimeoutMillis;
    }

    public long premiumCacheMillis() {
        // This value is already derived from hours and floored at one hour by load.
        return premiumCacheMillis;
    }

    public LookupFailure onLookupFailure() {
        return onLookupFailure;
    }

    public String premiumApiUrl() {
        return premiumApiUrl;
    }

    public IdentityPolicy.Mode identityMode() {
        return identityMode;
    }

    public UuidMismatch onUuidMismatch() {
        return onUuidMismatch;
    }

    public boolean sessionsEnabled() {
        return sessionsEnabled;
    }

    public boolean trustedDeviceEnabled() {
        return trustedDeviceEnabled;
    }

    public boolean trustedDeviceAutomatic() {
        return trustedDeviceAutomatic;
    }

    public long trustedDeviceMillis() {
        return trustedDeviceMillis;
    }

    public int trustedDeviceMax() {
        return trustedDeviceMax;
    }

    public String trustedDeviceCookie() {
        // This value has already been filtered and, if it came out empty, replaced by load.
        return trustedDeviceCookie;
    }

    public boolean trustedDeviceSkipsTwoFactor() {
        return trustedDeviceSkipsTwoFactor;
    }

    public long trustedDeviceTimeoutMillis() {
        return trustedDeviceTimeoutMillis;
    }

    public long sessionMillis() {
        return sessionMillis;
    }

    public boolean sessionRequiresSameIp() {
        return sessionRequiresSameIp;
    }

    public boolean twoFactorEnabled() {
        return twoFactorEnabled;
    }

    public String twoFactorIssuer() {
        return twoFactorIssuer;
    }

    public int twoFactorWindow() {
        return twoFactorWindow;
    }

    public int backupCodes() {
        return backupCodes;
    }

    public boolean questionEnabled() {
        return questionEnabled;
    }

    public int staffCodeLength() {
        return staffCodeLength;
    }

    public long staffCodeMillis() {
        return staffCodeMillis;
    }

    public boolean limboEnabled() {
        return limboEnabled;
    }

    public boolean limboUseSpawn() {
        return limboUseSpawn;
    }

    public String limboWorld() {
        return limboWorld;
    }

    public double limboX() {
        return limboX;
    }

    public double limboY() {
        return limboY;
    }

    public double limboZ() {
        return limboZ;
    }

    public float limboYaw() {
        return limboYaw;
    }

    public float limboPitch() {
        return limboPitch;
    }

    public double limboRadius() {
        return limboRadius;
    }

    public boolean hidePlayers() {
        return hidePlayers;
    }

    public boolean blindness() {
        return blindness;
    }

    public boolean hideInventory() {
        return hideInventory;
    }

    public boolean freezeHunger() {
        return freezeHunger;
    }

    public boolean antiBotEnabled() {
        return antiBotEnabled;
    }

    public int maxConnectionsPerIp() {
        return maxConnectionsPerIp;
    }

    public int maxRegistrationsPerIp() {
        return maxRegistrationsPerIp;
    }

    public long registrationWindowMillis() {
        return registrationWindowMillis;
    }

    public int joinRateThreshold() {
        return joinRateThreshold;
    }

    public long joinRateWindowMillis() {
        return joinRateWindowMillis;
    }

    public boolean adaptive() {
        return adaptive;
    }

    public long adaptiveDurationMillis() {
        return adaptiveDurationMillis;
    }

    public String namePattern() {
        return namePattern;
    }

    public boolean strictBlocksRegistrations() {
        return strictBlocksRegistrations;
    }

    public InputMode inputMode() {
        return inputMode;
    }

    public boolean guiOnJoin() {
        return guiOnJoin;
    }

    public int pinLength() {
        return pinLength;
    }

    public boolean hideJoinMessageUntilLogin() {
        return hideJoinMessageUntilLogin;
    }

    public boolean controlReports() {
        return controlReports;
    }

    public long controlReportMillis() {
        return controlReportMillis;
    }

    public boolean basicsSpawn() {
        return basicsSpawn;
    }

    public boolean permissionsHold() {
        return permissionsHold;
    }

    public boolean refuseOtherLoginPlugins() {
        return refuseOtherLoginPlugins;
    }

    public boolean useForwardedAddress() {
        return useForwardedAddress;
    }

    public boolean metricsEnabled() {
        return metricsEnabled;
    }

    public boolean consoleAttempts() {
        return consoleAttempts;
    }

    public long clickDelayMillis() {
        return clickDelayMillis;
    }

    /** Se l'accesso e' ammesso da menu. */
    public boolean guiAllowed() {
        // Returns true for GUI and BOTH, and false only for CHAT.
        return inputMode != InputMode.CHAT;
    }

    /** Se l'accesso e' ammesso da chat. */
    public boolean chatAllowed() {
        // Returns true for CHAT and BOTH, and false only for GUI.
        return inputMode != InputMode.GUI;
    }

    /** Righe riassuntive delle impostazioni principali. */
    public List<String> summary() {
        // Builds seven fixed lines from the current fields. Durations use integer division, so the
        // default session of 1800000 ms shows as "30 minuti" and the default device time of
        // 2592000000 ms as "30 giorni". Shorter values round down: 90000 ms shows as "1 minuti".
        // The premium suffix depends only on forcePassword, so it can follow OFF too. List.of
        // returns an unmodifiable list.
        return List.of(
                "hash: bcrypt costo " + hashCost,
                "tentativi: " + maxAttempts + " poi attesa crescente, blocco dopo " + lockAfterAttempts,
                "premium: " + (premiumEnabled ? premiumMode.name() : "OFF")
                        + (forcePassword ? " (password comunque)" : ""),
                "identita': " + identityMode + " / " + onUuidMismatch,
                "sessione: " + (sessionsEnabled ? (sessionMillis / 60000) + " minuti" : "spenta"),
                "dispositivi ricordati: " + (trustedDeviceEnabled
                        ? (trustedDeviceAutomatic ? "automatici, " : "a richiesta, ")
                        + (trustedDeviceMillis / 86400000) + " giorni" : "spenti"),
                "antibot: " + (antiBotEnabled ? maxConnectionsPerIp + " connessioni per indirizzo" : "spento"));
    }

    /** Che fare se l'UUID non corrisponde a quello registrato. */
    public enum UuidMismatch {
        DENY, ASK_PASSWORD, ALLOW
    }

    /** Modo di riconoscimento degli account premium. */
    public enum PremiumMode {
        /**
         * The mode is separate from premiumEnabled: when premiumEnabled is false, summary prints
         * OFF whatever the mode is.
         */
        AUTO, OFF
    }

    /** Che fare se la ricerca premium fallisce. */
    public enum LookupFailure {
        /**
         * CACHE_THEN_PASSWORD is the field default and also the fallback in load.
         */
        PASSWORD, CACHE_THEN_PASSWORD
    }

    /** Con quali mezzi si accede. */
    public enum InputMode {
        /**
         * BOTH is the default, and it is the only value for which guiAllowed and chatAllowed both
         * return true.
         */
        CHAT, GUI, BOTH
    }
}
