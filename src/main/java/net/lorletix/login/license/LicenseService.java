package net.lorletix.login.license;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorletix.login.LoginCore;
import net.lorletix.login.core.config.ConfigFile;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Decides the edition this server runs: reads the stored key, verifies it with {@link LicenseKey}
 * and {@link License}, and answers the services that ask for the {@link Limits}. Without a valid
 * key, for whatever reason, the server runs the free edition.
 */
public final class LicenseService {

    /** The edition. Only a valid, signed, unexpired key for this server gives a paid one. */
    public enum Tier { CREATOR, PREMIUM, FREE }

    /** Why the tier is what it is. */
    public enum State {
        /** {@link #start()} has not run yet. */
        NOT_CHECKED,
        /** No key stored. */
        NO_KEY,
        /** The stored key is not a key, or cannot be decoded. */
        MALFORMED,
        /** The stored key is of a format this build does not read. */
        UNSUPPORTED,
        /** The stored key is not signed by a trusted key. */
        FORGED,
        /** No trusted public key could be loaded. */
        TAMPERED,
        /** A valid key whose licence has lapsed. */
        EXPIRED,
        /** A valid key bound to other server addresses. */
        OTHER_SERVER,
        /** A valid key in force. */
        VALID
    }

    /** The outcome of checking a key: tier, reason, and the licence the key carries if it verified. */
    record Decision(Tier tier, State state, License license) {}

    /** File in the data folder holding the key, one line. */
    private static final String KEY_FILE = "license.key";
    /** File in the data folder holding this installation's identifier. */
    private static final String FINGERPRINT_FILE = "license.fingerprint";
    /** Limit for connecting to the licence server and for its answer. */
    private static final Duration CLAIM_TIMEOUT = Duration.ofSeconds(10);

    private final LoginCore core;
    /** Names already logged by {@link #feature}, so each is logged once. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    // Written under the lock by start, reload and activate; read from any thread.
    private volatile Decision current = new Decision(Tier.FREE, State.NOT_CHECKED, null);
    private volatile String key;
    private volatile Runnable upgrade;
    private String fingerprint;

    public LicenseService(LoginCore core) {
        this.core = core;
    }

    // ------------------------------------------------------------------ tier decision

    /**
     * The tier a raw key gives. A key must verify, must not be expired and must allow one of the
     * server's addresses; anything else is the free tier with the reason in the state.
     *
     * @param addresses asked only once the key has verified
     */
    static Decision decide(String raw, Supplier<List<String>> addresses) {
        LicenseKey.Result result = LicenseKey.verify(raw);
        if (!result.ok()) {
            State state = switch (result.status()) {
                case MISSING -> State.NO_KEY;
                case UNSUPPORTED -> State.UNSUPPORTED;
                case FORGED -> State.FORGED;
                case TAMPERED -> State.TAMPERED;
                // MALFORMED, and an OK status without a licence (which ok() refuses).
                default -> State.MALFORMED;
            };
            return new Decision(Tier.FREE, state, null);
        }
        License license = result.license();
        // The licence is kept on the free decisions below, so /shadowlogin license can show which
        // one is stored and why it is not in force.
        if (license.isExpired()) {
            return new Decision(Tier.FREE, State.EXPIRED, license);
        }
        if (!license.allows(addresses.get())) {
            return new Decision(Tier.FREE, State.OTHER_SERVER, license);
        }
        Tier tier = license.platform() == License.Platform.CREATOR ? Tier.CREATOR : Tier.PREMIUM;
        return new Decision(tier, State.VALID, license);
    }

    /**
     * Every address this machine answers on: its host name and each interface address. A
     * {@link License.Bind#SERVER} licence must name one of them.
     */
    static List<String> serverAddresses() {
        List<String> out = new ArrayList<>();
        try {
            InetAddress local = InetAddress.getLocalHost();
            out.add(local.getHostName());
            out.add(local.getCanonicalHostName());
        } catch (IOException unknown) {
            // No resolvable host name: the interface addresses below still count.
        }
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    String text = address.getHostAddress();
                    // IPv6 addresses carry a "%interface" scope that no host list would name.
                    int scope = text.indexOf('%');
                    out.add(scope < 0 ? text : text.substring(0, scope));
                }
            }
        } catch (IOException unreadable) {
            // No interface list: the host name above is all there is.
        }
        return out;
    }

    // ------------------------------------------------------------------ lifecycle

    /** Reads the stored key and decides the tier. No callback: the plugin is loading everything anyway. */
    public synchronized void start() {
        evaluate();
    }

    /** Reads and verifies the stored key again; runs the upgrade callback when the tier went up. */
    public void reload() {
        Tier before;
        Tier after;
        synchronized (this) {
            before = current.tier();
            evaluate();
            after = current.tier();
        }
        if (after.ordinal() < before.ordinal()) {
            runUpgrade();
        }
    }

    /** Sets what runs when the tier goes up (a key activated or refreshed). */
    public void onUpgrade(Runnable callback) {
        this.upgrade = callback;
    }

    private void evaluate() {
        String stored = readKey();
        Decision decision = decide(stored, LicenseService::serverAddresses);
        key = stored;
        current = decision;
        report(decision, "la chiave in " + KEY_FILE);
    }

    /** Logs why a present key does not give a paid tier. Nothing for no key: the banner says it. */
    private void report(Decision decision, String what) {
        switch (decision.state()) {
            case MALFORMED, UNSUPPORTED, FORGED, TAMPERED -> core.logger().warning("Licenza: " + what
                    + " non e' valida (" + decision.state() + "): si resta sulla versione gratuita.");
            case EXPIRED -> core.logger().warning("Licenza: " + what + " e' scaduta il "
                    + decision.license().expiryDate() + ": si resta sulla versione gratuita.");
            case OTHER_SERVER -> core.logger().warning("Licenza: " + what
                    + " e' legata ad un altro server: si resta sulla versione gratuita.");
            default -> {
                // NO_KEY and VALID: the start-up banner and /shadowlogin license show them.
            }
        }
    }

    // ------------------------------------------------------------------ reads

    /** The licence of the stored key when it verified, else {@code null}. */
    public License license() {
        return current.license();
    }

    public Tier tier() {
        return current.tier();
    }

    public State state() {
        return current.state();
    }

    /** The ceilings of the running tier. */
    public Limits limits() {
        return current.tier() == Tier.FREE ? Limits.FREE : Limits.PAID;
    }

    /** The stored key shortened for display, {@code -} when there is none. */
    public String maskedKey() {
        return LicenseKey.mask(key);
    }

    /**
     * A stable identifier of this installation, kept in {@value #FINGERPRINT_FILE} in the data
     * folder and made the first time it is asked for.
     */
    public synchronized String fingerprint() {
        if (fingerprint != null) {
            return fingerprint;
        }
        File file = new File(core.plugin().getDataFolder(), FINGERPRINT_FILE);
        try {
            if (file.isFile()) {
                String stored = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
                if (!stored.isEmpty()) {
                    fingerprint = stored;
                    return fingerprint;
                }
            }
        } catch (IOException unreadable) {
            core.logger().warning("Licenza: non si e' potuto leggere " + FINGERPRINT_FILE + ": " + unreadable.getMessage());
        }
        fingerprint = UUID.randomUUID().toString();
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), fingerprint + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException unwritable) {
            // Still usable for this run; the next start makes a new one.
            core.logger().warning("Licenza: non si e' potuto scrivere " + FINGERPRINT_FILE + ": " + unwritable.getMessage());
        }
        return fingerprint;
    }

    // ------------------------------------------------------------------ activation

    /**
     * Verifies a key; when it gives a paid tier, stores it, raises the tier and runs the upgrade
     * callback. A key that verifies but is expired or bound to another server is logged and not
     * stored, and the tier stays as it is.
     *
     * @return the verification verdict of the key
     */
    public LicenseKey.Result activate(String raw) {
        LicenseKey.Result result = LicenseKey.verify(raw);
        if (!result.ok()) {
            return result;
        }
        Decision decision = decide(raw, LicenseService::serverAddresses);
        if (decision.tier() == Tier.FREE) {
            report(decision, "la chiave data");
            return result;
        }
        String clean = raw.replaceAll("\\s+", "");
        Tier before;
        synchronized (this) {
            File file = new File(core.plugin().getDataFolder(), KEY_FILE);
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.writeString(file.toPath(), clean + System.lineSeparator(), StandardCharsets.UTF_8);
            } catch (IOException unwritable) {
                // In force for this run anyway; the admin is told it will not survive a restart.
                core.logger().warning("Licenza: non si e' potuto salvare " + KEY_FILE + " (" + unwritable.getMessage()
                        + "): vale fino al prossimo riavvio.");
            }
            before = current.tier();
            key = clean;
            current = decision;
        }
        core.logger().info("Licenza attivata: " + decision.license().describe());
        if (decision.tier().ordinal() < before.ordinal()) {
            runUpgrade();
        }
        return result;
    }

    /**
     * Sends a purchase code with this installation's fingerprint to the licence server
     * ({@code license.server}) off the main thread, and activates the key it answers with. The
     * sender is told the outcome: the activation verdict, the server's refusal, or that it could
     * not be reached.
     */
    public void claim(CommandSender sender, String code) {
        ConfigFile config = core.configs().main();
        String server = config == null ? "" : config.getString("license.server", "").trim();
        if (server.isEmpty()) {
            core.messages().send(sender, "license.claim-no-server");
            return;
        }
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        String body = "{\"code\":\"" + json(code) + "\",\"fingerprint\":\"" + json(fingerprint()) + "\"}";
        core.scheduler().async(() -> {
            try (HttpClient client = HttpClient.newBuilder().connectTimeout(CLAIM_TIMEOUT).build()) {
                HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/claim"))
                        .timeout(CLAIM_TIMEOUT)
                        .header("Content-Type", "application/json")
                        .header("User-Agent", "ShadowLogin/" + core.version())
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                String received = response.statusCode() == 200 ? field(response.body(), "key") : null;
                if (received != null && !received.isBlank()) {
                    // Activation runs the upgrade callback, which reloads the configuration: main thread.
                    core.scheduler().global(() -> {
                        LicenseKey.Result result = activate(received);
                        if (result.ok()) {
                            core.messages().send(sender, "license.activate-ok", "licence", result.license().describe());
                        } else {
                            core.messages().send(sender, "license.activate-failed", "reason", result.status().name());
                        }
                    });
                    return;
                }
                String error = field(response.body(), "error");
                String reason = error == null || error.isBlank() ? "HTTP " + response.statusCode() : error;
                core.logger().info("Licenza: il server ha rifiutato il codice (" + reason + ").");
                core.scheduler().global(() -> core.messages().send(sender, "license.claim-refused", "reason", reason));
            } catch (Exception unreachable) {
                if (unreachable instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                core.logger().warning("Licenza: il server " + base + " non risponde: " + unreachable.getMessage());
                core.scheduler().global(() -> core.messages().send(sender, "license.claim-unreachable"));
            }
        });
    }

    private void runUpgrade() {
        Runnable callback = upgrade;
        if (callback == null) {
            return;
        }
        try {
            callback.run();
        } catch (Exception broken) {
            core.errors().report(broken, "aggiornamento della licenza");
        }
    }

    // ------------------------------------------------------------------ gates

    /**
     * Passes {@code allowed} through; when it is {@code false}, logs once per name that this is a
     * paid feature, so the owner knows why it stays off.
     */
    public boolean feature(String name, boolean allowed) {
        if (!allowed && warned.add(name)) {
            core.logger().info("Versione gratuita: " + name + " - fa parte della versione Premium, qui resta spento.");
        }
        return allowed;
    }

    /**
     * Whether the feature named by a message key is in this edition's limits; when not, that
     * message is sent to the sender.
     */
    public boolean require(CommandSender sender, String featureKey) {
        Limits limits = limits();
        boolean granted = switch (featureKey) {
            case "twofactor.feature" -> limits.twoFactor();
            case "device.feature" -> limits.trustedDevices();
            // A key the limits do not name is held to the paid tiers.
            default -> tier() != Tier.FREE;
        };
        if (!granted) {
            core.messages().send(sender, featureKey);
        }
        return granted;
    }

    /** In the free tier only: one line to the player after login naming the free edition. */
    public void brand(Player player) {
        if (tier() == Tier.FREE) {
            core.messages().send(player, "license.brand");
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The stored key, or {@code null} when the file is missing, empty or unreadable. */
    private String readKey() {
        File file = new File(core.plugin().getDataFolder(), KEY_FILE);
        if (!file.isFile()) {
            return null;
        }
        try {
            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? null : text;
        } catch (IOException unreadable) {
            core.logger().warning("Licenza: non si e' potuto leggere " + KEY_FILE + ": " + unreadable.getMessage());
            return null;
        }
    }

    /** Escapes a value for a JSON string. */
    private static String json(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    /**
     * One string field of a flat JSON object, without a parser; {@code \"} and {@code \\} are
     * unescaped. {@code null} when the field is missing.
     */
    static String field(String json, String name) {
        if (json == null) {
            return null;
        }
        String needle = "\"" + name + "\"";
        int at = json.indexOf(needle);
        if (at < 0) {
            return null;
        }
        int colon = json.indexOf(':', at + needle.length());
        int open = colon < 0 ? -1 : json.indexOf('"', colon);
        if (open < 0) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = open + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                return out.toString();
            }
            if (c == '\\' && i + 1 < json.length()) {
                c = json.charAt(++i);
            }
            out.append(c);
        }
        return null;
    }
}
