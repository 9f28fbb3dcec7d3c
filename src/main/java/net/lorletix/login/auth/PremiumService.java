package net.lorletix.login.auth;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import net.lorletix.login.LoginCore;
import net.lorletix.login.Settings;

/**
 * Decides whether a connecting name is a real Mojang account and, if so, which UUID it has.
 *
 * <p>Answers are cached in memory and in the account store; a lookup that could not be answered is
 * never saved.
 */
public final class PremiumService {

    private final LoginCore core;

    /**
     * The answer for one name.
     *
     * @param premium   true when the profile endpoint knows the name
     * @param uuid      the Mojang UUID in dashed form, or null for a cracked (or unknown) name
     * @param fromCache true when this came from a cache rather than a fresh request
     * @param failed    true when the request was not answered; such a verdict is never persisted
     */
    public record Verdict(boolean premium, String uuid, boolean fromCache, boolean failed) {

        /**
         * failed is true, so lookup() never persists this verdict.
         */
        static final Verdict UNKNOWN = new Verdict(false, null, false, true);

        /** The UUID as a {@code UUID}, or null when the name is not premium or the value is malformed. */
        public UUID uuidOrNull() {
            if (uuid == null || uuid.isBlank()) return null;
            try {
                // Dashes are added first, so an undashed 32-character id still parses.
                return UUID.fromString(dashed(uuid));
            } catch (IllegalArgumentException notAUuid) {
                return null;
            }
        }
    }

    /** In-memory front of the persistent premium cache, keyed by lowercased name. */
    private final Map<String, Verdict> memory = new ConcurrentHashMap<>();
    /**
     * Write time for each entry in memory. Both maps are always put and cleared together, and an
     * entry with no time here is treated as absent.
     */
    private final Map<String, Long> memoryAt = new ConcurrentHashMap<>();

    /** How many lookups may be in flight at once; past this a lookup is skipped and left unknown. */
    private final Semaphore inFlight = new Semaphore(8);

    private volatile long lookups;
    private volatile long failures;
    private volatile long cacheHits;
    private volatile long refusedForLoad;

    public PremiumService(LoginCore core) {
        this.core = core;
    }

    /**
     * Whether a connection must be treated as carrying a genuine Mojang session.
     *
     * <p>Always true when the server itself runs in online mode. Otherwise the proxy must be trusted,
     * both UUIDs must be known, the session UUID must not be the offline UUID of the name, and it must
     * equal the Mojang UUID.
     */
    public static boolean sessionAuthenticated(boolean serverOnlineMode, boolean trustProxy,
                                               UUID handshakeUuid, String name, UUID premiumUuid) {
        // In online mode the server has already verified the session itself.
        if (serverOnlineMode) return true;
        if (!trustProxy || handshakeUuid == null || premiumUuid == null) return false;
        // A proxy forwarding the offline UUID of the name has not proven a Mojang login, even if
        // the name is premium.
        if (IdentityPolicy.isOfflineUuid(handshakeUuid, name)) return false;
        return handshakeUuid.equals(premiumUuid);
    }

    /** Formats an undashed 32-character UUID with its dashes; anything else is returned unchanged. */
    public static String dashed(String raw) {
        if (raw == null) return null;
        String clean = raw.replace("-", "").trim();
        // Example: "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef". Any other length returns the original input,
        // untrimmed.
        if (clean.length() != 32) return raw;
        return clean.substring(0, 8) + "-" + clean.substring(8, 12) + "-" + clean.substring(12, 16)
            + "-" + clean.substring(16, 20) + "-" + clean.substring(20);
    }

    /**
     * Asks whether {@code name} is a real Mojang account.
     *
     * <p>A fresh verdict is saved to the cache. A failed lookup is returned but never saved.
     */
    public Verdict lookup(String name) {
        if (name == null || name.isBlank()) return Verdict.UNKNOWN;
        // With the feature off, every name is reported as non-premium and not failed. Nothing is
        // cached or stored.
        if (!core.settings().premiumEnabled()) return new Verdict(false, null, true, false);

        // Caches are keyed by the lowercased name, so case variants share one verdict. The live
        // request still uses the name as given.
        String lower = name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        long ttl = core.settings().premiumCacheMillis();

        Long when = memoryAt.get(lower);
        Verdict remembered = memory.get(lower);
        // Example: with when = 1000 and ttl = 60000, now = 60999 is a hit and now = 61000 goes on
        // to the store.
        if (remembered != null && when != null && now - when < ttl) {
            cacheHits++;
            // Stored as it was first answered, so it is marked as coming from the cache here.
            return new Verdict(remembered.premium(), remembered.uuid(), true, remembered.failed());
        }

        AccountRepository.PremiumRow row = core.accounts().premium(lower);
        if (row != null && now - row.checkedAt() < ttl) {
            Verdict cached = new Verdict(row.premium(), row.uuid(), true, false);
            // Stamped with now rather than row.checkedAt, so a stored answer can be served from
            // memory for up to one further ttl.
            remember(lower, cached, now);
            cacheHits++;
            return cached;
        }

        Verdict fresh = ask(name);
        if (fresh.failed()) {
            // With CACHE_THEN_PASSWORD, fall back to the stale stored answer if there is one, and
            // never write it back.
            if (row != null && core.settings().onLookupFailure() == Settings.LookupFailure.CACHE_THEN_PASSWORD)
                return new Verdict(row.premium(), row.uuid(), true, true);
            return Verdict.UNKNOWN;
        }

        core.accounts().savePremium(lower, fresh.uuid(), fresh.premium(), now);
        remember(lower, fresh, now);
        return fresh;
    }

    private void remember(String lower, Verdict verdict, long now) {
        // Past 5000 entries the whole cache is dropped, not just old entries. The check runs
        // before the put, so size can reach 5001.
        if (memory.size() > 5000) {
            memory.clear();
            memoryAt.clear();
        }
        memory.put(lower, verdict);
        memoryAt.put(lower, now);
    }

    /** One live request, or an unknown verdict when no endpoint is configured or too many are in flight. */
    private Verdict ask(String name) {
        String base = core.settings().premiumApiUrl();
        if (base == null || base.isBlank()) return Verdict.UNKNOWN;
        // Does not wait: once 8 requests are running, further lookups return UNKNOWN at once. The
        // permit is released only on the path that acquired it.
        if (!inFlight.tryAcquire()) {
            refusedForLoad++;
            return Verdict.UNKNOWN;
        }
        try {
            return askNow(base, name);
        } finally {
            inFlight.release();
        }
    }

    /** Makes one request to the configured profile endpoint. */
    private Verdict askNow(String base, String name) {
        lookups++;
        // Characters outside this set are stripped so the name cannot change the request path or
        // query.
        String safe = name.replaceAll("[^A-Za-z0-9_.\\-]", "");
        // An empty or over-long name is reported as non-premium and not failed, so lookup() stores
        // it.
        if (safe.isEmpty() || safe.length() > 32) return new Verdict(false, null, false, false);

        // The 500 ms floor applies both to connecting and to the whole request.
        long timeout = Math.max(500, core.settings().lookupTimeoutMillis());
        try (HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(timeout))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()) {

            // The name is appended directly, so the configured base must end where the name
            // belongs.
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + safe))
                .timeout(Duration.ofMillis(timeout))
                .header("User-Agent", "ShadowLogin/" + core.version())
                .GET()
                .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int code = response.statusCode();

            // 204 and 404 are definite "no such name" answers and get cached. Any other non-200
            // code counts as a failure and is not cached.
            if (code == 204 || code == 404) return new Verdict(false, null, false, false);
            if (code != 200) {
                failures++;
                return Verdict.UNKNOWN;
            }

            String body = response.body();
            // A body over 4096 characters is treated as a failed lookup.
            if (body == null || body.length() > 4096) {
                failures++;
                return Verdict.UNKNOWN;
            }

            String id = field(body, "id");
            // A 200 reply without an id reads as non-premium.
            if (id == null || id.isBlank()) return new Verdict(false, null, false, false);
            return new Verdict(true, dashed(id), false, false);
        } catch (Exception offline) {
            failures++;
            return Verdict.UNKNOWN;
        }
    }

    /**
     * Pulls a single quoted string field out of flat JSON, without a parser. Returns null when the
     * field or its value cannot be found.
     */
    static String field(String json, String name) {
        if (json == null) return null;
        // Matches the first occurrence of the quoted name anywhere in the text. The value runs to
        // the next quote with no unescaping: {"id":"abc","name":"x"} gives "abc".
        String needle = "\"" + name + "\"";
        int at = json.indexOf(needle);
        if (at < 0) return null;
        int colon = json.indexOf(':', at + needle.length());
        if (colon < 0) return null;
        int open = json.indexOf('"', colon);
        if (open < 0) return null;
        int close = json.indexOf('"', open + 1);
        if (close < 0) return null;
        return json.substring(open + 1, close);
    }

    /** Drops one name's cached verdict, so that the next lookup asks the service again. */
    public void forget(String name) {
        if (name == null) return;
        String lower = name.toLowerCase(Locale.ROOT);
        memory.remove(lower);
        memoryAt.remove(lower);
        // The stored answer stays as the fallback for a failed request, but dated back so that the
        // next lookup asks the service again.
        AccountRepository.PremiumRow row = core.accounts().premium(lower);
        if (row != null) core.accounts().savePremium(lower, row.uuid(), row.premium(), 0L);
    }

    public void clearCache() {
        memory.clear();
        memoryAt.clear();
    }

    public long lookups() {
        return lookups;
    }

    public long failures() {
        return failures;
    }

    public long cacheHits() {
        return cacheHits;
    }

    /** A one-line summary of the lookup counters. */
    public String status() {
        if (!core.settings().premiumEnabled()) return "off (disabled in config)";
        return lookups + " lookups, " + cacheHits + " from cache, " + failures + " failed"
            + (refusedForLoad > 0 ? ", " + refusedForLoad + " skipped under load" : "");
    }

    /** How many lookups were turned away because too many were already in flight. */
    public long refusedForLoad() {
        return refusedForLoad;
    }

}
