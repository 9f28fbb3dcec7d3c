package net.lorletix.login.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A signed license record.
 *
 * <p>The encoded record is signed with an Ed25519 key and checked against the trusted
 * public keys in {@link LicenseKey}; any change to the payload breaks the signature.
 *
 * <h3>Wire layout</h3>
 * <pre>
 *   uint8   version
 *   utf     id
 *   uint8   platform.ordinal()
 *   utf     buyer
 *   utf     owner
 *   int32   issued                   (epoch day)
 *   int32   expires                  (epoch day; 0 or less = perpetual)
 *   uint8   bind.ordinal()           (NONE | SERVER | ONLINE)
 *   uint8   hosts.count + utf per host
 *   uint8   flags.count + utf per flag
 * </pre>
 *
 * @param version format revision, see {@link #VERSION}
 * @param id      identifier embedded at signing time
 * @param platform platform the license was distributed through
 * @param buyer   buyer name
 * @param owner   owner identifier
 * @param issued  epoch day the license was created
 * @param expires epoch day the license lapses, or {@code 0} for perpetual
 * @param bind    what the license is tied to
 * @param hosts   host allow-list (when {@link Bind#SERVER}); supports {@code *} wildcards
 * @param flags   feature flags, e.g. {@link #FLAG_UNIVERSAL}
 */
public record License(
    int version,
    String id,
    Platform platform,
    String buyer,
    String owner,
    long issued,
    long expires,
    Bind bind,
    List<String> hosts,
    Set<String> flags
) {

    /** Signed wire-format version this build understands. */
    public static final int VERSION = 1;

    /** Flag marking a universal license. */
    public static final String FLAG_UNIVERSAL = "universal";

    /**
     * Stored on the wire by ordinal. Reordering or inserting constants changes what already-signed
     * keys decode to, so only append.
     */
    public enum Platform { SPIGOT, MONOLITH, PATREON, DIRECT, CREATOR }

    /**
     * Stored on the wire by ordinal. Only append new constants.
     */
    public enum Bind { NONE, SERVER, ONLINE }

    /** {@code true} when the license carries the {@link #FLAG_UNIVERSAL} flag. */
    public boolean isUniversal() {
        return flags.contains(FLAG_UNIVERSAL);
    }

    /** {@code true} when the license never lapses. */
    public boolean isPerpetual() {
        // Zero or any negative value means the license never lapses.
        return expires <= 0;
    }

    public boolean isExpired() {
        // Compares against today in the system default zone. The expiry day itself is still valid:
        // with expires 20000, day 20000 passes and day 20001 fails.
        return !isPerpetual() && LocalDate.now().toEpochDay() > expires;
    }

    /** Whole days left, {@code -1} when the license is perpetual. */
    public long daysLeft() {
        if (isPerpetual()) {
            return -1;
        }
        // Clamped at zero. Both the expiry day and every day after it return 0.
        return Math.max(0, expires - LocalDate.now().toEpochDay());
    }

    public LocalDate issuedDate() {
        return LocalDate.ofEpochDay(issued);
    }

    /** {@code null} when the license is perpetual. */
    public LocalDate expiryDate() {
        return isPerpetual() ? null : LocalDate.ofEpochDay(expires);
    }

    /**
     * Server-bind check. {@link Bind#NONE} and {@link Bind#ONLINE} licenses allow any address;
     * {@link Bind#SERVER} licenses only if one of the given addresses matches the signed
     * host list (an empty host list allows any address).
     *
     * @param addresses every address the server claims to answer on
     */
    public boolean allows(List<String> addresses) {
        // Only SERVER binding restricts. An empty host list allows any address.
        if (bind != Bind.SERVER || hosts.isEmpty()) {
            return true;
        }
        for (String address : addresses) {
            // Null and blank entries are skipped. A list holding only those returns false.
            if (address == null || address.isBlank()) {
                continue;
            }
            // Both sides are trimmed and lower-cased, so host matching ignores case.
            String value = address.trim().toLowerCase(Locale.ROOT);
            for (String pattern : hosts) {
                if (matches(pattern.trim().toLowerCase(Locale.ROOT), value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Glob match where {@code *} is a wildcard and everything else is literal. */
    static boolean matches(String pattern, String value) {
        // An empty pattern never matches, not even an empty value.
        if (pattern.isEmpty()) {
            return false;
        }
        if (pattern.equals("*")) {
            return true;
        }
        // Without a wildcard this is a plain equality test, and no regex is built.
        if (pattern.indexOf('*') < 0) {
            return pattern.equals(value);
        }
        StringBuilder regex = new StringBuilder(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if ("\\.[]{}()+-?^$|".indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }
        // String.matches needs the whole value to match. ".*\.a\.b" accepts "x.a.b" but rejects
        // both "a.b" and "xab".
        return value.matches(regex.toString());
    }

    /** One-line summary of the license. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        text.append(id).append(" - ").append(platform.name());
        // A blank owner is left out of the summary.
        if (!owner.isBlank()) {
            text.append(" - ").append(owner);
        }
        if (isPerpetual()) {
            text.append(" - perpetua");
        } else {
            text.append(" - scade il ").append(expiryDate());
        }
        return text.toString();
    }

    /** Serialise the body (everything after the {@code SLG1.} prefix and before the signature). */
    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order must match decode and the layout above. The signature covers these
            // exact bytes, so changing the order invalidates every issued key.
            out.writeByte(version);
            // writeUTF throws for strings over 65535 encoded bytes. The catch below turns that
            // into IllegalStateException.
            out.writeUTF(id);
            out.writeByte(platform.ordinal());
            out.writeUTF(buyer);
            out.writeUTF(owner);
            // Epoch days are stored as 32-bit values, and decode widens them back to long.
            out.writeInt((int) issued);
            out.writeInt((int) expires);
            out.writeByte(bind.ordinal());
            out.writeByte(Math.min(255, hosts.size()));
            for (String host : hosts) {
                out.writeUTF(host);
            }
            out.writeByte(Math.min(255, flags.size()));
            for (String flag : flags) {
                out.writeUTF(flag);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Parse a payload. The signature over {@code payload} is not checked here.
     *
     * @return the license, or {@code null} when the bytes do not describe a valid record
     */
    public static License decode(byte[] payload) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            // Rejects version 0 and any version newer than VERSION.
            int version = in.readUnsignedByte();
            if (version < 1 || version > VERSION) {
                return null;
            }
            String id = in.readUTF();
            // Unknown ordinals give null here. The null check waits until bind has been read.
            Platform platform = constant(Platform.values(), in.readUnsignedByte());
            String buyer = in.readUTF();
            String owner = in.readUTF();
            // readInt is signed, so a stored negative expiry decodes as perpetual.
            long issued = in.readInt();
            long expires = in.readInt();
            Bind bind = constant(Bind.values(), in.readUnsignedByte());
            if (platform == null || bind == null) {
                return null;
            }
            int hostCount = in.readUnsignedByte();
            List<String> hosts = new ArrayList<>(hostCount);
            for (int i = 0; i < hostCount; i++) {
                hosts.add(in.readUTF());
            }
            int flagCount = in.readUnsignedByte();
            Set<String> flags = new LinkedHashSet<>();
            for (int i = 0; i < flagCount; i++) {
                // Flags are lower-cased on read, so FLAG_UNIVERSAL is found whatever its case in
                // the key. Hosts keep their case and are lower-cased only in allows.
                flags.add(in.readUTF().toLowerCase(Locale.ROOT));
            }
            // Both collections are immutable copies. Duplicate flags collapse into one entry.
            return new License(version, id, platform, buyer, owner, issued, expires, bind,
                List.copyOf(hosts), Set.copyOf(flags));
        } catch (Exception malformed) {
            // Any read failure returns null rather than throwing, including truncated input
            // (EOFException).
            return null;
        }
    }

    private static <E> E constant(E[] values, int ordinal) {
        // Bounds check that maps an out-of-range ordinal to null.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
