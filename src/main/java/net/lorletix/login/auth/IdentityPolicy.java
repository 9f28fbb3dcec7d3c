package net.lorletix.login.auth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * How accounts are keyed (by UUID or by name) and whether a session's UUID matches the one an
 * account was stored with.
 */
public final class IdentityPolicy {

    private IdentityPolicy() {
    }

    /** How an account is keyed. */
    public enum Mode {
        /** Key by the connection UUID. */
        UUID,
        /** Key by the lowercased player name. */
        NAME
    }

    /** Whether a session may use the account it names. */
    public enum Match {
        /** Accept: nothing conclusive against it. */
        OK,
        /** The account is bound to a UUID that the session does not carry. */
        UUID_MISMATCH
    }

    /**
     * The offline UUID derived from a name: an MD5 name-based UUID of {@code OfflinePlayer:<name>}.
     */
    public static UUID offlineUuid(String name) {
        // Built from the exact name bytes, so "Alice" and "alice" give different UUIDs even though
        // name-mode keys treat them as one account.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** True when {@code uuid} is the offline UUID derived from {@code name}. */
    public static boolean isOfflineUuid(UUID uuid, String name) {
        return uuid != null && uuid.equals(offlineUuid(name));
    }

    /**
     * The key a lookup uses: the lowercased name in name mode, so {@code Alice} and {@code alice} are
     * one account, or the UUID string in UUID mode.
     */
    public static String key(Mode mode, UUID uuid, String name) {
        // A null name or UUID yields an empty key rather than throwing.
        if (mode == Mode.NAME) return name == null ? "" : name.toLowerCase(Locale.ROOT);
        return uuid == null ? "" : uuid.toString();
    }

    /**
     * Decides whether this session may use the account, given the UUID the account remembers.
     *
     * @param mode         the configured keying
     * @param storedUuid   the UUID stored with the account, or blank when none is stored
     * @param verifiedUuid the UUID of the session, or null
     * @return {@link Match#UUID_MISMATCH} when a UUID is stored and the session's UUID is missing or
     *         differs; always {@link Match#OK} in UUID mode
     */
    public static Match match(Mode mode, String storedUuid, UUID verifiedUuid) {
        // In UUID mode the account is already looked up by UUID, so there is nothing more to compare.
        if (mode == Mode.UUID) return Match.OK;
        // In name mode, an account that has no stored UUID accepts any session.
        if (storedUuid == null || storedUuid.isBlank()) return Match.OK;
        // A stored UUID with no session UUID to compare is a mismatch, not a pass.
        if (verifiedUuid == null) return Match.UUID_MISMATCH;
        // UUID.toString is lowercase, so the case-insensitive compare accepts a stored uppercase
        // value. The stored value must be in dashed form to match.
        return storedUuid.equalsIgnoreCase(verifiedUuid.toString()) ? Match.OK : Match.UUID_MISMATCH;
    }

    /** True when the two strings name the same account under case-insensitive keying. */
    public static boolean sameName(String stored, String asTyped) {
        // A null on either side is never a match.
        return stored != null && asTyped != null && stored.equalsIgnoreCase(asTyped);
    }

    /** Normalises a name to its lowercased form. */
    public static String normalize(String name) {
        // Locale.ROOT keeps the lowering independent of the server locale; it is the same lowering
        // key() applies in name mode.
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
