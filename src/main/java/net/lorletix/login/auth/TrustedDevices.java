package net.lorletix.login.auth;

import io.papermc.paper.connection.ReadablePlayerCookieConnection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lorletix.login.LoginCore;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;

/**
 * Device-bound sign-in: a random token stored on the client as a cookie, kept on the server only as
 * a hash, and accepted once in place of a typed password.
 */
public final class TrustedDevices {

    /** 32 random bytes, as base64url without padding. */
    private static final int TOKEN_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final LoginCore core;

    public TrustedDevices(LoginCore core) {
        this.core = core;
    }

    // ── token material ────────────────────────────────────────────────────────────────────────────

    /** A fresh token, suitable for storing on the client. */
    public static String newToken() {
        byte[] bytes = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(bytes);
        // The URL-safe alphabet gives only A-Z, a-z, 0-9, '-' and '_', which is exactly what
        // looksLikeToken accepts.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * SHA-256 of the token, hex-encoded. Only this is stored. SHA-256 rather than BCrypt because the
     * input is already 256 bits of randomness.
     */
    public static String fingerprint(String token) {
        if (token == null) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Lowercase hex, 64 characters. Rows are found by this exact string, so its format
                // must not change.
                out.append(Character.forDigit((b >> 4) & 0xF, 16));
                out.append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (Exception impossible) {
            // Treat a missing digest as "no token" rather than crash a join.
            return "";
        }
    }

    /**
     * True when {@code token} has the shape this class mints. Rejects wrong lengths and any character
     * outside the base64url alphabet before paying for a database query on garbage.
     */
    public static boolean looksLikeToken(String token) {
        if (token == null) return false;
        // base64url of 32 bytes without padding is 43 characters.
        if (token.length() != 43) return false;
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (!ok) return false;
        }
        return true;
    }

    /** True when a stored device row has not expired at {@code now}. */
    public static boolean valid(AccountRepository.DeviceRow row, long now) {
        // A row whose expiresAt equals now counts as expired.
        return row != null && row.expiresAt() > now;
    }

    // ── accounts ──────────────────────────────────────────────────────────────────────────────────

    /**
     * Checks a token presented for {@code account} from {@code address}. A matching, unexpired token
     * is consumed and true is returned, which the caller treats as a successful sign-in. An expired
     * token is deleted.
     */
    public boolean accepts(Account account, String token, String address) {
        if (account == null || !core.settings().trustedDeviceEnabled()) return false;
        if (!looksLikeToken(token)) return false;
        String hash = fingerprint(token);
        if (hash.isEmpty()) return false;

        // Looked up by fingerprint alone; ownership is checked next.
        AccountRepository.DeviceRow row = core.accounts().device(hash);
        if (row == null) return false;
        // A token issued for one account means nothing when presented by another.
        if (!row.accountKey().equals(account.key())) return false;

        long now = System.currentTimeMillis();
        if (!valid(row, now)) {
            core.accounts().deleteDevice(row.id());
            return false;
        }

        // Single-use: consume the token.
        core.accounts().deleteDevice(row.id());

        core.auth().history(now, account.key(), account.name(), address, "DEVICE", "OK", null);
        return true;
    }

    /**
     * Mints and stores a fresh device token for {@code account}, trims the account's devices to the
     * configured maximum, and returns the row id with the plain token. Returns null when the feature
     * is off or storage failed.
     */
    public Issued issue(Account account, String address) {
        if (account == null || !core.settings().trustedDeviceEnabled()) return null;
        long now = System.currentTimeMillis();
        String token = newToken();
        String hash = fingerprint(token);
        if (hash.isEmpty()) return null;

        long expires = now + core.settings().trustedDeviceMillis();
        // If the insert fails, nothing is sent to the client.
        if (!core.accounts().addDevice(account.key(), hash, now, expires, address)) return null;

        // Trimming runs after the insert, so the new token counts toward the maximum.
        core.accounts().trimDevices(account.key(), core.settings().trustedDeviceMax());

        // Re-reading confirms the new row survived trimming and supplies its id.
        AccountRepository.DeviceRow row = core.accounts().device(hash);
        if (row == null) return null;
        return new Issued(row.id(), token);
    }

    /**
     * A freshly minted device token.
     *
     * @param id    the stored row id
     * @param token the full token, which goes to the client and is never stored
     */
    public record Issued(long id, String token) { }

    // ── cookie transport ──────────────────────────────────────────────────────────────────────────

    /** The namespaced key used for the cookie, on both the read and the write side. */
    public NamespacedKey cookieKey() {
        // Built from config on each call. Renaming the cookie in config stops earlier cookies from
        // being read.
        return new NamespacedKey(core.plugin(), core.settings().trustedDeviceCookie());
    }

    /**
     * Reads the device cookie from {@code connection}, or null when it is absent, empty, too large to
     * be ours, or answered too slowly.
     */
    public String readCookie(ReadablePlayerCookieConnection connection) {
        if (connection == null || !core.settings().trustedDeviceEnabled()) return null;
        try {
            byte[] value = connection.retrieveCookie(cookieKey())
                .get(Math.max(200, core.settings().trustedDeviceTimeoutMillis()), TimeUnit.MILLISECONDS);
            // A minted token is 43 bytes. Anything over 128 is not read at all.
            if (value == null || value.length == 0 || value.length > 128) return null;
            return new String(value, StandardCharsets.UTF_8);
        } catch (Throwable noAnswer) {
            // Timeout or no cookie support: treated as "no token".
            return null;
        }
    }

    /** Asks the client to store {@code token} as the device cookie. */
    public void writeCookie(Player player, String token) {
        if (player == null || token == null) return;
        try {
            player.storeCookie(cookieKey(), token.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable notSupported) {
            // A client that refuses the cookie is logged only at FINE; the sign-in itself is
            // unaffected.
            core.logger().fine("Il client di " + player.getName()
                + " non ha accettato il gettone del dispositivo: " + notSupported);
        }
    }

    /**
     * Blanks the device cookie by writing an empty value, which {@link #readCookie} treats as no
     * token.
     */
    public void clearCookie(Player player) {
        if (player == null) return;
        try {
            // readCookie treats a zero-length value as absent.
            player.storeCookie(cookieKey(), new byte[0]);
        } catch (Throwable ignored) {
            // A client that cannot store cookies holds nothing to clear.
        }
    }

    // ── admin support ─────────────────────────────────────────────────────────────────────────────

    /** How many device tokens {@code accountKey} currently holds. */
    public int count(String accountKey) {
        return core.accounts().countDevices(accountKey);
    }

    /** Drops every device token for {@code accountKey}, returning how many were deleted. */
    public int forget(String accountKey) {
        return core.accounts().deleteDevices(accountKey);
    }

    /** Removes every expired token across all accounts, returning how many were deleted. */
    public int purge() {
        return core.accounts().purgeDevices(System.currentTimeMillis());
    }

    /** The stored device rows of {@code accountKey}. */
    public List<AccountRepository.DeviceRow> of(String accountKey) {
        return core.accounts().devicesOf(accountKey);
    }
}
