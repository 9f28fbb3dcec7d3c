package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertNotSaw;
import static net.lorletix.login.ServerHarness.assertSaw;
import static net.lorletix.login.ServerHarness.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.lorletix.login.auth.Base32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two-factor codes, as an authenticator app would make them from the shown key. */
class TwoFactorTest {

    private static final Pattern COPY = Pattern.compile("\\{copy:([A-Z2-7]+)}");
    private static final Pattern BACKUP = Pattern.compile("^\\[Alice] +- ([A-Z0-9]{8,})$");

    @TempDir
    Path folder;

    @Test
    void enableConfirmLoginWithCodesAndDisable() throws Exception {
        try (ServerHarness h = new ServerHarness(folder)) {
            // No backoff, so refused codes do not make the next try wait.
            h.set("security.attempts.backoff-base", "0").start();
            h.register("Alice", "Secret123");

            List<String> enable = h.play("Alice: /2fa enable");
            assertSaw(enable, "[Alice]", "Key: ");
            byte[] key = Base32.decode(find(enable, COPY));

            long step = System.currentTimeMillis() / 30_000;
            List<String> confirm = h.play("Alice: /2fa confirm " + code(key, step));
            assertSaw(confirm, "[Alice]", "Two-factor authentication turned on.");
            List<String> backups = confirm.stream().map(BACKUP::matcher).filter(Matcher::matches)
                    .map(m -> m.group(1)).toList();
            assertEquals(8, backups.size(), confirm.toString());

            // The next login asks for a code after the password; the next step's code is fresh.
            List<String> next = h.play("Alice: /logout", "Alice: /login Secret123");
            assertSaw(next, "[Alice]", "Enter the code from your authenticator app");
            assertNotSaw(next, "Logged in");
            String fresh = code(key, step + 1);
            assertSaw(h.play("Alice: /2fa " + fresh), "[Alice]", "Logged in. Have fun!");

            // The same code again is a replay; a backup code gets in, but only once.
            List<String> replay = h.play("Alice: /logout", "Alice: /login Secret123", "Alice: /2fa " + fresh);
            assertSaw(replay, "[Alice]", "Wrong");
            assertNotSaw(replay, "Logged in");
            List<String> backup = h.play("Alice: /2fa " + backups.get(0));
            assertSaw(backup, "[Alice]", "You used a backup code: 7 left.");
            assertSaw(backup, "[Alice]", "Logged in. Have fun!");
            List<String> reused = h.play("Alice: /logout", "Alice: /login Secret123", "Alice: /2fa " + backups.get(0));
            assertNotSaw(reused, "Logged in");
            assertSaw(h.play("Alice: /2fa " + backups.get(1)), "[Alice]", "Logged in. Have fun!");

            // A right password clears no wrong code: they add up across logins to the kick.
            h.play("Alice: /logout");
            for (int i = 1; i < 5; i++) {
                assertNotSaw(h.play("Alice: /login Secret123", "Alice: /2fa 000000"), "[kick Alice]");
                h.play("quit Alice", "join Alice");
            }
            assertSaw(h.play("Alice: /login Secret123", "Alice: /2fa 000000"), "[kick Alice]", "Too many wrong attempts");
            h.play("join Alice", "Alice: /login Secret123", "Alice: /2fa " + backups.get(3));

            // Turned off with a code: the password alone is enough again.
            assertSaw(h.play("Alice: /2fa disable " + backups.get(2)), "[Alice]", "Two-factor authentication turned off.");
            List<String> plain = h.play("Alice: /logout", "Alice: /login Secret123");
            assertNotSaw(plain, "authenticator app");
            assertSaw(plain, "[Alice]", "Logged in. Have fun!");
        }
    }

    /** The RFC 6238 code of one 30-second step: HMAC-SHA1, dynamic truncation, six digits. */
    private static String code(byte[] key, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int offset = hash[hash.length - 1] & 0x0F;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        return String.format("%06d", binary % 1_000_000);
    }
}
