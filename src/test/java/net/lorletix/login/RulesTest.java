/*
 * Unit tests that call the login rules directly, passing explicit millisecond timestamps instead
 * of reading a clock, so each rule's arithmetic can be checked against exact numbers. No server
 * runs here. The command-label test alone needs Bukkit: it swaps the global server for a proxy
 * that only answers getCommandMap from a fixed map, and it restores the previous server in a
 * finally block. Plugins in that test are proxies that answer only getName.
 */
package net.lorletix.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.lorletix.login.antibot.ConnectionWindow;
import net.lorletix.login.auth.Account;
import net.lorletix.login.auth.AttemptLimiter;
import net.lorletix.login.auth.IdentityPolicy;
import net.lorletix.login.auth.IdentityPolicy.Match;
import net.lorletix.login.auth.IdentityPolicy.Mode;
import net.lorletix.login.auth.PasswordHasher;
import net.lorletix.login.auth.PremiumService;
import net.lorletix.login.auth.RecoveryService;
import net.lorletix.login.auth.TrustedDevices;
import net.lorletix.login.core.command.CommandLabels;
import net.lorletix.login.export.AccountExporter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/**
 * The plain rules the gate and the login flows rest on, and those under premium lookup, recovery answers,
 * CSV export/import and command labels.
 */
class RulesTest {

    @Test
    void attemptLimiterWaitsGrowThenLocksAndForgets() {
        // 3 attempts, 60 s window, waits from 1 s up to 4 s, lock after 4 failures for 100 s.
        AttemptLimiter limiter = new AttemptLimiter(3, 60_000, 1_000, 4_000, 4, 100_000);
        // An arbitrary starting instant in milliseconds; every later call adds an offset to it.
        long t = 1_000_000;
        // The first failure gets the base wait of 1,000 ms.
        assertEquals(1_000, limiter.fail("1.2.3.4", "alice", t).waitMillis());
        // Inside the wait the next attempt is refused, with what is left of it; after it, allowed.
        AttemptLimiter.Verdict early = limiter.check("1.2.3.4", "alice", t + 400);
        assertFalse(early.allowed());
        // The 1,000 ms wait minus the 400 ms already passed leaves 600.
        assertEquals(600, early.waitMillis());
        assertTrue(limiter.check("1.2.3.4", "alice", t + 1_000).allowed());
        // The waits double from one failure to the next here, 1,000 then 2,000 then 4,000, which
        // reaches the 4 s ceiling given to the constructor.
        assertEquals(2_000, limiter.fail("1.2.3.4", "alice", t + 2_000).waitMillis());
        assertEquals(4_000, limiter.fail("1.2.3.4", "alice", t + 5_000).waitMillis());
        // The fourth failure locks, here from another name on the same address.
        AttemptLimiter.Verdict lock = limiter.fail("1.2.3.4", "bob", t + 10_000);
        assertTrue(lock.locked());
        // A lock lasts the configured 100,000 ms, not a backoff wait.
        assertEquals(100_000, lock.waitMillis());
        // The lock runs from t+10,000 to t+110,000, so at t+50,000 it still holds, and it blocks a
        // third name as well because it belongs to the address.
        assertTrue(limiter.check("1.2.3.4", "carol", t + 50_000).blocked());
        // Once the lock and a quiet window are past, the count starts again from one.
        assertTrue(limiter.check("1.2.3.4", "carol", t + 111_000).allowed());
        // The last failure, at t+10,000, is far outside the 60,000 ms window by t+200,000, so the
        // failure count restarts at 1.
        assertEquals(1, limiter.fail("1.2.3.4", "carol", t + 200_000).failures());

        // A success clears the address and the name, even a lock.
        AttemptLimiter other = new AttemptLimiter(1, 60_000, 1_000, 4_000, 1, 100_000);
        // With one failure allowed before a lock, the very first failure locks.
        assertTrue(other.fail("5.6.7.8", "dave", t).locked());
        other.success("5.6.7.8", "dave");
        assertTrue(other.check("5.6.7.8", "dave", t + 1).allowed());
    }

    @Test
    void connectionWindowCountsOnlyRecentConnections() {
        // The first argument is the window length in milliseconds.
        ConnectionWindow window = new ConnectionWindow(5_000, 4096);
        assertEquals(1, window.add(0));
        assertEquals(2, window.add(4_000));
        // Exactly one window old still counts; older drops out.
        assertEquals(3, window.add(5_000));
        // At 8,000 the entry from 0 is more than 5,000 ms old and drops out, leaving 4,000, 5,000
        // and 8,000: still 3.
        assertEquals(3, window.add(8_000));
        // At 20,000 every entry is older than the window, and count adds nothing of its own, so it
        // reads 0.
        assertEquals(0, window.count(20_000));
    }

    @Test
    void identityKeysAndUuidMatch() {
        UUID offline = IdentityPolicy.offlineUuid("Alice");
        // The offline UUID is the one a server in offline mode gives the name.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)), offline);
        assertTrue(IdentityPolicy.isOfflineUuid(offline, "Alice"));
        // The check is case-sensitive: "alice" gives a different name-based UUID.
        assertFalse(IdentityPolicy.isOfflineUuid(offline, "alice"));

        // In NAME mode the key is the lower-cased name; in UUID mode it is the UUID string.
        assertEquals("alice", IdentityPolicy.key(Mode.NAME, offline, "Alice"));
        assertEquals(offline.toString(), IdentityPolicy.key(Mode.UUID, offline, "Alice"));

        UUID other = UUID.randomUUID();
        // By UUID the lookup itself is the check; by name the stored UUID must match.
        assertEquals(Match.OK, IdentityPolicy.match(Mode.UUID, offline.toString(), other));
        // In NAME mode an empty stored UUID accepts any UUID.
        assertEquals(Match.OK, IdentityPolicy.match(Mode.NAME, "", other));
        // Stored and current UUIDs are compared without regard to case.
        assertEquals(Match.OK, IdentityPolicy.match(Mode.NAME, offline.toString().toUpperCase(), offline));
        assertEquals(Match.UUID_MISMATCH, IdentityPolicy.match(Mode.NAME, offline.toString(), other));
        // A null current UUID against a stored one counts as a mismatch.
        assertEquals(Match.UUID_MISMATCH, IdentityPolicy.match(Mode.NAME, offline.toString(), null));
    }

    @Test
    void sessionHoldsUntilItsEndAndFromItsAddress() {
        // Only the last two arguments matter here: the session address and the session end,
        // 10,000.
        Account account = new Account("alice", "", "Alice", "", 0, "", 0, "", false, "", false, "", "", false,
                "1.2.3.4", 10_000);
        assertTrue(account.sessionValid("1.2.3.4", true, 9_999));
        // The end is exclusive: 9,999 is still inside the session, while 10,000 is not.
        assertFalse(account.sessionValid("1.2.3.4", true, 10_000));
        // The second argument switches the address check on; with it off, any address is accepted
        // before the end.
        assertFalse(account.sessionValid("5.6.7.8", true, 5_000));
        assertTrue(account.sessionValid("5.6.7.8", false, 5_000));
        // A session stored with an empty address is refused, even when the caller's address is
        // empty too.
        assertFalse(account.withSession("", 10_000).sessionValid("", true, 5_000));
    }

    @Test
    void deviceTokensAndRehash() {
        String token = TrustedDevices.newToken();
        assertTrue(TrustedDevices.looksLikeToken(token));
        // Dropping one character, or dropping one and adding a '+', fails the format check; null
        // returns false instead of throwing.
        assertFalse(TrustedDevices.looksLikeToken(token.substring(1)));
        assertFalse(TrustedDevices.looksLikeToken(token.substring(1) + "+"));
        assertFalse(TrustedDevices.looksLikeToken(null));
        // Only the fingerprint is stored: 64 lower-case hex digits, the same for the same token.
        assertTrue(TrustedDevices.fingerprint(token).matches("[0-9a-f]{64}"));
        // new String makes a separate instance, so equal fingerprints show the hash depends on
        // content alone.
        assertEquals(TrustedDevices.fingerprint(token), TrustedDevices.fingerprint(new String(token)));

        // Cost 4 keeps bcrypt hashing fast in the test.
        String cheap = new PasswordHasher(4).hash("Secret123");
        assertEquals(4, PasswordHasher.costOf(cheap));
        // A hasher set to a higher cost flags the cheaper hash; one at the same cost does not.
        assertTrue(new PasswordHasher(5).needsRehash(cheap));
        assertFalse(new PasswordHasher(4).needsRehash(cheap));
        // Text that is not a hash is never flagged for rehash.
        assertFalse(new PasswordHasher(5).needsRehash("not a hash"));
    }


    @Test
    void onlyAVerifiedSessionCountsAsPremium() {
        // The same profile the harness's loopback service lists under Notch.
        UUID mojang = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
        UUID offline = IdentityPolicy.offlineUuid("Notch");
        // With the first argument true, the check passes even for the offline UUID and with no
        // looked-up UUID.
        assertTrue(PremiumService.sessionAuthenticated(true, false, offline, "Notch", null));
        assertTrue(PremiumService.sessionAuthenticated(false, true, mojang, "Notch", mojang));
        // With both flags false it fails, even when the UUIDs agree.
        assertFalse(PremiumService.sessionAuthenticated(false, false, mojang, "Notch", mojang));
        // A proxy forwarding the offline UUID proves nothing, even if it were the one looked up.
        assertFalse(PremiumService.sessionAuthenticated(false, true, offline, "Notch", offline));
        // A forwarded UUID that differs from the looked-up one fails, and so does a missing lookup
        // result.
        assertFalse(PremiumService.sessionAuthenticated(false, true, UUID.randomUUID(), "Notch", mojang));
        assertFalse(PremiumService.sessionAuthenticated(false, true, mojang, "Notch", null));

        // Dashes are inserted into 32 bare hex digits; an already dashed UUID and text of any
        // other length pass through unchanged.
        assertEquals("069a79f4-44e9-4726-a5be-fca90e38aaf5", PremiumService.dashed("069a79f444e94726a5befca90e38aaf5"));
        assertEquals("069a79f4-44e9-4726-a5be-fca90e38aaf5", PremiumService.dashed("069a79f4-44e9-4726-a5be-fca90e38aaf5"));
        assertEquals("abc", PremiumService.dashed("abc"));
        // The Verdict's UUID text is parsed through the same dashed form; text that is not a UUID
        // yields null rather than an exception.
        assertEquals(mojang, new PremiumService.Verdict(true, "069a79f444e94726a5befca90e38aaf5", false, false).uuidOrNull());
        assertNull(new PremiumService.Verdict(true, "not-a-uuid", false, false).uuidOrNull());
    }

    @Test
    void recoveryAnswersCompareInCanonicalForm() {
        // Trims, collapses runs of spaces and tabs into one space, and lower-cases.
        assertEquals("deep blue", RecoveryService.normalize("  Deep \t  BLUE "));
        assertEquals("", RecoveryService.normalize(null));
    }

    @Test
    void csvQuotingRoundTrips() {
        // Null becomes empty and plain text stays bare; a comma, quote or newline wraps the value
        // in quotes and doubles any inner quote.
        assertEquals("", AccountExporter.quote(null));
        assertEquals("plain", AccountExporter.quote("plain"));
        assertEquals("\"a\"\"b,c\"", AccountExporter.quote("a\"b,c"));
        assertEquals("\"two\nlines\"", AccountExporter.quote("two\nlines"));
        List<String> values = List.of("key", "", "Mr, \"X\"", "$2a$04$abc", "Che cos'e'?");
        List<String> quoted = new ArrayList<>();
        values.forEach(value -> quoted.add(AccountExporter.quote(value)));
        // Joining the quoted values with commas and parsing them must give back the originals,
        // including the empty one and the embedded quotes.
        assertEquals(values, AccountExporter.parse(String.join(",", quoted)));
        // Adjacent commas give an empty field, and a trailing comma gives a final empty field.
        assertEquals(List.of("a", "", "x,y", ""), AccountExporter.parse("a,,\"x,y\","));
        assertEquals(List.of(), AccountExporter.parse(null));
    }

    @Test
    void labelsFallBackToOursOrTheNamespacedForm() {
        Plugin us = plugin("ShadowLogin");
        Plugin other = plugin("OtherAuth");
        // Another plugin took /login and /2fa first; /l, /register and the namespaced forms are ours.
        Map<String, Command> map = Map.of(
                "login", new PluginCommand("login", "otherauth:login", other),
                "2fa", new PluginCommand("2fa", "otherauth:2fa", other),
                "l", new PluginCommand("login", "shadowlogin:login", us),
                "register", new PluginCommand("register", "shadowlogin:register", us),
                "shadowlogin:login", new PluginCommand("login", "shadowlogin:login", us));
        // Every label lookup is answered by the map's get.
        CommandMap commands = map::get;
        Server before = Bukkit.getServer();
        // The proxy server answers getCommandMap and returns null for every other method.
        Bukkit.setServer((Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> method.getName().equals("getCommandMap") ? commands : null));
        try {
            List<String> warnings = new ArrayList<>();
            Logger logger = Logger.getAnonymousLogger();
            // Records go only to the list below and are not printed by parent handlers.
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
            CommandLabels labels = new CommandLabels(logger, "ShadowLogin");
            // A label is ours when the command behind it belongs to ShadowLogin; "Register"
            // resolves like "register", so case is ignored.
            assertTrue(labels.ours("Register"));
            assertTrue(labels.ours("shadowlogin:login"));
            // "login" is held by OtherAuth, and "nothing" has no command at all.
            assertFalse(labels.ours("login"));
            assertFalse(labels.ours("nothing"));

            labels.record("login", "login", List.of("l", "signin"));
            labels.record("register", "register", List.of("reg"));
            labels.record("2fa", "2fa", List.of("totp"));
            // The login label is taken, so its first alias that is ours, /l, is used.
            assertEquals("/l", labels.label("login"));
            assertEquals("/register", labels.label("register"));
            // Neither 2fa nor its alias totp is ours, so the namespaced form is used.
            assertEquals("/shadowlogin:2fa", labels.label("2fa"));
            // An unrecorded command comes back as its own name.
            assertEquals("recover", labels.raw("recover"));
            // Only commands that fell back to the namespaced form count as lost.
            assertEquals(Map.of("2fa", "shadowlogin:2fa"), labels.lost());
            labels.announce();
            assertTrue(warnings.contains("  /2fa -> /shadowlogin:2fa"), warnings.toString());
        } finally {
            // Puts the real server back so later tests do not see the proxy.
            Bukkit.setServer(before);
        }
    }

    /**
     * A plugin proxy that answers getName and returns null for every other method.
     */
    private static Plugin plugin(String name) {
        return (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> method.getName().equals("getName") ? name : null);
    }
}
