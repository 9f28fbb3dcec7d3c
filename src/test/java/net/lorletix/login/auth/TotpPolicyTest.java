package net.lorletix.login.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TotpPolicyTest {

    /** The RFC 6238 SHA1 seed, as the Base32 secret an app would hold. */
    private static final String RFC_SECRET =
            Base32.encode("12345678901234567890".getBytes(StandardCharsets.US_ASCII));

    @Test
    void rfc6238Vectors() {
        // Appendix B, SHA1, last six of the eight digits.
        long[][] vectors = {
                {59L, 287082}, {1111111109L, 81804}, {1111111111L, 50471},
                {1234567890L, 5924}, {2000000000L, 279037}, {20000000000L, 353130}};
        for (long[] v : vectors) {
            String expected = String.format("%06d", v[1]);
            assertEquals(v[0] / 30, Totp.verify(RFC_SECRET, expected, v[0] * 1000, 0), "T=" + v[0]);
        }
    }

    @Test
    void verifyWindowAndInput() {
        long now = 1111111111L * 1000;
        long step = now / 30_000;
        String previous = Totp.code(Base32.decode(RFC_SECRET), step - 1);
        // One step back matches within a window of 1 and returns that step (the replay check
        // compares it with the last accepted one); outside the window it does not.
        assertEquals(step - 1, Totp.verify(RFC_SECRET, previous, now, 1));
        assertEquals(-1, Totp.verify(RFC_SECRET, previous, now, 0));
        // Spaces are ignored; wrong codes, non-digits and a broken secret give a negative result.
        assertEquals(step, Totp.verify(RFC_SECRET, "050 471", now, 0));
        assertEquals(-1, Totp.verify(RFC_SECRET, "000000", now, 1));
        assertEquals(-1, Totp.verify(RFC_SECRET, "ABCDEFGH", now, 1));
        assertEquals(-1, Totp.verify("!!!", "050471", now, 1));
    }

    @Test
    void base32AndGeneratedMaterial() {
        assertEquals("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", RFC_SECRET);
        // RFC 4648 section 10 vectors, padding left out.
        assertEquals("MZXW6YTBOI", Base32.encode("foobar".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("MZXW6YQ", Base32.encode("foob".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals("foob".getBytes(StandardCharsets.US_ASCII), Base32.decode("mzxw 6yq="));
        String secret = Totp.newSecret();
        assertEquals(32, secret.length());
        assertEquals(secret, Base32.encode(Base32.decode(Base32.grouped(secret))));
        assertEquals("ABCD EFGH IJ", Base32.grouped("ABCDEFGHIJ"));
        assertTrue(Totp.uri("Shadow Login", "Steve", secret)
                .startsWith("otpauth://totp/Shadow%20Login:Steve?secret=" + secret + "&issuer=Shadow%20Login"));
        String backup = Totp.newBackupCode();
        assertTrue(backup.length() >= 8 && backup.matches("[A-Z0-9]+"), backup);
    }

    @Test
    void passwordPolicyRules() {
        PasswordPolicy policy = new PasswordPolicy(6, 12, true, true, Set.of("password1"));
        assertEquals("password.too-short", policy.check("ab1", "Steve").messageKey());
        assertEquals("password.too-long", policy.check("abcdefghijk12", "Steve").messageKey());
        assertEquals("password.letter-and-digit", policy.check("abcdefgh", "Steve").messageKey());
        assertEquals("password.letter-and-digit", policy.check("12345678", "Steve").messageKey());
        assertEquals("password.same-as-name", policy.check("Steve123", "steve123").messageKey());
        assertEquals("password.forbidden", policy.check("PassWord1", "Steve").messageKey());
        PasswordPolicy.Result ok = policy.check("horse42", "Steve");
        assertTrue(ok.ok());
        assertNull(ok.messageKey());
        // With the optional rules off, only the lengths and the list apply.
        PasswordPolicy loose = new PasswordPolicy(4, 64, false, false, Set.of());
        assertTrue(loose.check("steve", "Steve").ok());
    }
}
