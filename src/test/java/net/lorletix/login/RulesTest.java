package net.lorletix.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.lorletix.login.antibot.ConnectionWindow;
import net.lorletix.login.auth.Account;
import net.lorletix.login.auth.AttemptLimiter;
import net.lorletix.login.auth.IdentityPolicy;
import net.lorletix.login.auth.IdentityPolicy.Match;
import net.lorletix.login.auth.IdentityPolicy.Mode;
import net.lorletix.login.auth.PasswordHasher;
import net.lorletix.login.auth.TrustedDevices;

import org.junit.jupiter.api.Test;

/** The plain rules the gate and the login flows rest on. */
class RulesTest {

    @Test
    void attemptLimiterWaitsGrowThenLocksAndForgets() {
        // 3 attempts, 60 s window, waits from 1 s up to 4 s, lock after 4 failures for 100 s.
        AttemptLimiter limiter = new AttemptLimiter(3, 60_000, 1_000, 4_000, 4, 100_000);
        long t = 1_000_000;
        assertEquals(1_000, limiter.fail("1.2.3.4", "alice", t).waitMillis());
        // Inside the wait the next attempt is refused, with what is left of it; after it, allowed.
        AttemptLimiter.Verdict early = limiter.check("1.2.3.4", "alice", t + 400);
        assertFalse(early.allowed());
        assertEquals(600, early.waitMillis());
        assertTrue(limiter.check("1.2.3.4", "alice", t + 1_000).allowed());
        assertEquals(2_000, limiter.fail("1.2.3.4", "alice", t + 2_000).waitMillis());
        assertEquals(4_000, limiter.fail("1.2.3.4", "alice", t + 5_000).waitMillis());
        // The fourth failure locks, here from another name on the same address.
        AttemptLimiter.Verdict lock = limiter.fail("1.2.3.4", "bob", t + 10_000);
        assertTrue(lock.locked());
        assertEquals(100_000, lock.waitMillis());
        assertTrue(limiter.check("1.2.3.4", "carol", t + 50_000).blocked());
        // Once the lock and a quiet window are past, the count starts again from one.
        assertTrue(limiter.check("1.2.3.4", "carol", t + 111_000).allowed());
        assertEquals(1, limiter.fail("1.2.3.4", "carol", t + 200_000).failures());

        // A success clears the address and the name, even a lock.
        AttemptLimiter other = new AttemptLimiter(1, 60_000, 1_000, 4_000, 1, 100_000);
        assertTrue(other.fail("5.6.7.8", "dave", t).locked());
        other.success("5.6.7.8", "dave");
        assertTrue(other.check("5.6.7.8", "dave", t + 1).allowed());
    }

    @Test
    void connectionWindowCountsOnlyRecentConnections() {
        ConnectionWindow window = new ConnectionWindow(5_000, 4096);
        assertEquals(1, window.add(0));
        assertEquals(2, window.add(4_000));
        // Exactly one window old still counts; older drops out.
        assertEquals(3, window.add(5_000));
        assertEquals(3, window.add(8_000));
        assertEquals(0, window.count(20_000));
    }

    @Test
    void identityKeysAndUuidMatch() {
        UUID offline = IdentityPolicy.offlineUuid("Alice");
        // The offline UUID is the one a server in offline mode gives the name.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)), offline);
        assertTrue(IdentityPolicy.isOfflineUuid(offline, "Alice"));
        assertFalse(IdentityPolicy.isOfflineUuid(offline, "alice"));

        assertEquals("alice", IdentityPolicy.key(Mode.NAME, offline, "Alice"));
        assertEquals(offline.toString(), IdentityPolicy.key(Mode.UUID, offline, "Alice"));

        UUID other = UUID.randomUUID();
        // By UUID the lookup itself is the check; by name the stored UUID must match.
        assertEquals(Match.OK, IdentityPolicy.match(Mode.UUID, offline.toString(), other));
        assertEquals(Match.OK, IdentityPolicy.match(Mode.NAME, "", other));
        assertEquals(Match.OK, IdentityPolicy.match(Mode.NAME, offline.toString().toUpperCase(), offline));
        assertEquals(Match.UUID_MISMATCH, IdentityPolicy.match(Mode.NAME, offline.toString(), other));
        assertEquals(Match.UUID_MISMATCH, IdentityPolicy.match(Mode.NAME, offline.toString(), null));
    }

    @Test
    void sessionHoldsUntilItsEndAndFromItsAddress() {
        Account account = new Account("alice", "", "Alice", "", 0, "", 0, "", false, "", false, "", "", false,
                "1.2.3.4", 10_000);
        assertTrue(account.sessionValid("1.2.3.4", true, 9_999));
        assertFalse(account.sessionValid("1.2.3.4", true, 10_000));
        assertFalse(account.sessionValid("5.6.7.8", true, 5_000));
        assertTrue(account.sessionValid("5.6.7.8", false, 5_000));
        assertFalse(account.withSession("", 10_000).sessionValid("", true, 5_000));
    }

    @Test
    void deviceTokensAndRehash() {
        String token = TrustedDevices.newToken();
        assertTrue(TrustedDevices.looksLikeToken(token));
        assertFalse(TrustedDevices.looksLikeToken(token.substring(1)));
        assertFalse(TrustedDevices.looksLikeToken(token.substring(1) + "+"));
        assertFalse(TrustedDevices.looksLikeToken(null));
        // Only the fingerprint is stored: 64 lower-case hex digits, the same for the same token.
        assertTrue(TrustedDevices.fingerprint(token).matches("[0-9a-f]{64}"));
        assertEquals(TrustedDevices.fingerprint(token), TrustedDevices.fingerprint(new String(token)));

        String cheap = new PasswordHasher(4).hash("Secret123");
        assertEquals(4, PasswordHasher.costOf(cheap));
        assertTrue(new PasswordHasher(5).needsRehash(cheap));
        assertFalse(new PasswordHasher(4).needsRehash(cheap));
        assertFalse(new PasswordHasher(5).needsRehash("not a hash"));
    }
}
