package net.lorletix.login.auth;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes as in RFC 6238, with the parameters every authenticator app assumes:
 * HMAC-SHA1, 30-second steps, 6 digits.
 */
public final class Totp {

    /** Length of a step, in milliseconds. */
    private static final long STEP_MILLIS = 30_000L;
    private static final int DIGITS = 6;
    private static final int MODULO = 1_000_000;
    /** 160 bits, the HMAC-SHA1 block the RFC recommends; 32 Base32 characters. */
    private static final int SECRET_BYTES = 20;
    /** Upper-case letters and digits without the look-alikes 0/O and 1/I/L. */
    private static final String BACKUP_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    /** TwoFactorService accepts backup codes of at least eight characters. */
    private static final int BACKUP_LENGTH = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Static helpers only. */
    private Totp() {}

    /** A fresh random secret, Base32-encoded. */
    public static String newSecret() {
        byte[] bytes = new byte[SECRET_BYTES];
        RANDOM.nextBytes(bytes);
        return Base32.encode(bytes);
    }

    /** The {@code otpauth://totp/...} URI that authenticator apps read from a QR code or a link. */
    public static String uri(String issuer, String accountName, String secret) {
        String label = encode(issuer) + ":" + encode(accountName);
        return "otpauth://totp/" + label + "?secret=" + secret + "&issuer=" + encode(issuer)
                + "&algorithm=SHA1&digits=" + DIGITS + "&period=" + (STEP_MILLIS / 1000);
    }

    /** A random one-time backup code, upper case without spaces, as TwoFactorService compares it. */
    public static String newBackupCode() {
        StringBuilder out = new StringBuilder(BACKUP_LENGTH);
        for (int i = 0; i < BACKUP_LENGTH; i++) {
            out.append(BACKUP_ALPHABET.charAt(RANDOM.nextInt(BACKUP_ALPHABET.length())));
        }
        return out.toString();
    }

    /**
     * Checks a code against the steps from {@code window} before to {@code window} after now.
     *
     * @return the matched time step, or {@code -1} when none matches or the input is unusable
     */
    public static long verify(String secret, String code, long nowMillis, int window) {
        if (secret == null || secret.isBlank() || code == null) {
            return -1L;
        }
        String clean = code.replace(" ", "").trim();
        // Anything but exactly six digits is not a TOTP code; the caller may still try it as a
        // backup code.
        if (clean.length() != DIGITS || !clean.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return -1L;
        }
        byte[] key;
        try {
            key = Base32.decode(secret);
        } catch (IllegalArgumentException broken) {
            return -1L;
        }
        if (key.length == 0) {
            return -1L;
        }
        long current = nowMillis / STEP_MILLIS;
        byte[] typed = clean.getBytes(StandardCharsets.US_ASCII);
        for (long step = current - Math.max(0, window); step <= current + Math.max(0, window); step++) {
            if (step < 0) {
                continue;
            }
            // Constant-time comparison, so timing does not tell how many digits were right.
            if (MessageDigest.isEqual(typed, code(key, step).getBytes(StandardCharsets.US_ASCII))) {
                return step;
            }
        }
        return -1L;
    }

    /** The six-digit code of one time step (RFC 4226 dynamic truncation). */
    static String code(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0x0F;
            int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                    | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
            String digits = String.valueOf(binary % MODULO);
            return "0".repeat(DIGITS - digits.length()) + digits;
        } catch (Exception impossible) {
            // HmacSHA1 is required of every Java runtime.
            throw new IllegalStateException(impossible);
        }
    }

    /** Percent-encoding for the URI label and query, with spaces as {@code %20}. */
    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
