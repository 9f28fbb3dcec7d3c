package net.lorletix.login.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import net.lorletix.login.lib.bcrypt.BCrypt;

/**
 * BCrypt hashing and verification, plus helpers to read a hash's cost and detect hashes made at a
 * lower cost than the configured one.
 */
public final class PasswordHasher {

    /** BCrypt's hard ceiling. Everything past byte 72 is discarded by the algorithm itself. */
    public static final int BCRYPT_MAX_BYTES = 72;

    private final int cost;

    public PasswordHasher(int cost) {
        // The library rejects anything outside [4,31]; clamp so a typo in config cannot brick logins.
        this.cost = Math.max(4, Math.min(31, cost));
    }

    public int cost() {
        return cost;
    }

    public String hash(String password) {
        // The char copy is wiped after use; the String passed in is not.
        char[] chars = password.toCharArray();
        try {
            return BCrypt.withDefaults().hashToString(cost, chars);
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * True when the password matches. A null/blank or unreadable hash verifies as false rather than
     * throwing.
     */
    public boolean verify(String password, String hash) {
        if (password == null || hash == null || hash.isBlank()) return false;
        char[] chars = password.toCharArray();
        try {
            return BCrypt.verifyer().verify(chars, hash.toCharArray()).verified;
        } catch (Exception unreadable) {
            return false;
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * True when this hash was made at a lower cost than the configured one, and should therefore be
     * replaced.
     */
    public boolean needsRehash(String hash) {
        int stored = costOf(hash);
        // Only a lower cost triggers a rehash. With cost 12, a stored cost of 10 gives true and 14
        // gives false. An unreadable hash (-1) never does.
        return stored > 0 && stored < cost;
    }

    /**
     * Reads the work factor out of a hash without verifying it. {@code $2a$12$...} → 12, or -1 when
     * the string is not in that form.
     */
    public static int costOf(String hash) {
        if (hash == null || hash.length() < 7 || hash.charAt(0) != '$') return -1;
        int second = hash.indexOf('$', 1);
        int third = second < 0 ? -1 : hash.indexOf('$', second + 1);
        // Requires exactly two characters between the second and third '$': "$2a$12$" has them at
        // 3 and 6. A one-digit form such as "$2a$4$" reads as -1.
        if (second < 0 || third < 0 || third - second != 3) return -1;
        try {
            return Integer.parseInt(hash.substring(second + 1, third));
        } catch (NumberFormatException notANumber) {
            return -1;
        }
    }

    /** True only for the BCrypt flavours $2a$ / $2b$ / $2y$. */
    public static boolean isBcrypt(String hash) {
        // Strings shorter than 59 are rejected first, which also makes substring(0, 4) safe.
        if (hash == null || hash.length() < 59) return false;
        // Lowercasing means "$2A$" and the like are accepted too.
        String prefix = hash.substring(0, 4).toLowerCase(Locale.ROOT);
        return prefix.equals("$2a$") || prefix.equals("$2b$") || prefix.equals("$2y$");
    }

    /** Constant-time string equality. */
    public static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        // MessageDigest.isEqual does not stop at the first differing byte. Strings of different
        // byte length compare false.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** The number of bytes a password occupies in UTF-8. */
    public static int byteLength(String password) {
        // Counts UTF-8 bytes, not characters: "é" counts 2. This is the figure to compare against
        // BCRYPT_MAX_BYTES.
        return password == null ? 0 : password.getBytes(StandardCharsets.UTF_8).length;
    }
}
