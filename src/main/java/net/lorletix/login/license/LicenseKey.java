package net.lorletix.login.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Parses and verifies a license key.
 *
 * <p>A key is {@code SLG1.<payloadB64url>.<signatureB64url>}; see {@link License} for what
 * the payload contains. The payload must carry an Ed25519 signature from one of the trusted
 * public keys. A well-formed {@code SLG<n>} tag other than {@link #PREFIX} is reported as
 * {@link Status#UNSUPPORTED}.
 */
public final class LicenseKey {

    /** The only wire-format tag this build understands. */
    public static final String PREFIX = "SLG1";

    /**
     * Static helpers only. No instances.
     */
    private LicenseKey() {}

    /** Why a key was not accepted. */
    public enum Status {
        /** Valid and signed: the record can be trusted. */
        OK,
        /** No key provided. */
        MISSING,
        /** Not a key, or a key whose parts cannot be decoded. */
        MALFORMED,
        /** A {@code SLGn} tag other than the one this build understands. */
        UNSUPPORTED,
        /** Well-formed but not signed by any trusted key. */
        FORGED,
        /** No trusted public key could be loaded. */
        TAMPERED
    }

    /**
     * Outcome of {@link #verify(String)}. {@code license} is present only when
     * {@link #ok()} holds.
     */
    public record Result(License license, Status status) {

        public boolean ok() {
            // Requires both, so a Result carrying OK but a null license is still not accepted.
            return status == Status.OK && license != null;
        }

        static Result bad(Status status) {
            return new Result(null, status);
        }
    }

    /**
     * Verify a raw key string.
     *
     * @param raw the key as pasted (whitespace is ignored)
     * @return the verdict
     */
    public static Result verify(String raw) {
        if (raw == null) {
            return Result.bad(Status.MISSING);
        }
        // Removes whitespace anywhere in the key, so line-wrapped or indented pastes still parse.
        String key = raw.replaceAll("\\s+", "");
        if (key.isEmpty()) {
            return Result.bad(Status.MISSING);
        }
        int firstDot = key.indexOf('.');
        int lastDot = key.lastIndexOf('.');
        // Needs a non-empty tag and at least two dots. "SLG1.abc" and ".a.b" are MALFORMED. Extra
        // dots end up in the payload text, which then fails Base64 decoding.
        if (firstDot <= 0 || lastDot <= firstDot) {
            return Result.bad(Status.MALFORMED);
        }
        // The tag is case-insensitive, so "slg1" is read as "SLG1".
        String prefix = key.substring(0, firstDot).toUpperCase(Locale.ROOT);
        // "SLG2" passes this check and is reported UNSUPPORTED below. "ABC" stops here as
        // MALFORMED.
        if (!prefix.matches("SLG\\d+")) {
            return Result.bad(Status.MALFORMED);
        }
        if (!prefix.equals(PREFIX)) {
            // A well-formed tag of a format this build does not read.
            return Result.bad(Status.UNSUPPORTED);
        }
        byte[] payload;
        byte[] signature;
        try {
            // The URL-safe decoder accepts input with or without '=' padding. sign writes it
            // without.
            Base64.Decoder decoder = Base64.getUrlDecoder();
            payload = decoder.decode(key.substring(firstDot + 1, lastDot));
            signature = decoder.decode(key.substring(lastDot + 1));
        } catch (IllegalArgumentException notBase64) {
            return Result.bad(Status.MALFORMED);
        }
        final List<PublicKey> accepted;
        // A failure to load the trusted keys is reported as a status, not thrown.
        try {
            accepted = publicKeys();
        } catch (Exception broken) {
            return Result.bad(Status.TAMPERED);
        }
        if (accepted.isEmpty()) {
            // No trusted key passed its fingerprint check.
            return Result.bad(Status.TAMPERED);
        }
        // The signature is checked before parsing, so unsigned bytes never reach License.decode.
        if (!signedByAny(accepted, payload, signature)) {
            return Result.bad(Status.FORGED);
        }
        License license = License.decode(payload);
        if (license == null) {
            // Signed but unparseable, for example a record version above VERSION, is reported as
            // MALFORMED, not OK.
            return Result.bad(Status.MALFORMED);
        }
        return new Result(license, Status.OK);
    }

    /**
     * {@code true} when the signature verifies against any of the given keys.
     */
    private static boolean signedByAny(List<PublicKey> keys, byte[] payload, byte[] signature) {
        for (PublicKey key : keys) {
            try {
                // Each key gets its own Signature. An exception from one key, such as a wrong
                // signature length, only skips that key.
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(key);
                verifier.update(payload);
                if (verifier.verify(signature)) {
                    return true;
                }
            } catch (Exception ignored) {
                // Not this key's signature; try the next one.
            }
        }
        return false;
    }

    /**
     * Trusted keys whose encoding still matches the pinned SHA-256 fingerprint; keys that
     * do not match are skipped.
     */
    private static List<PublicKey> publicKeys() throws Exception {
        // A missing Ed25519 or SHA-256 algorithm throws here. verify maps that to TAMPERED.
        KeyFactory factory = KeyFactory.getInstance("Ed25519");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        List<PublicKey> out = new ArrayList<>(PUBLIC_KEYS.length);
        // PUBLIC_KEYS and PUBLIC_FINGERPRINTS are parallel arrays: same length, same order. A
        // shorter fingerprint array throws, which also ends as TAMPERED.
        for (int i = 0; i < PUBLIC_KEYS.length; i++) {
            // The fragments are joined before hashing and decoding.
            String encoded = String.join("", PUBLIC_KEYS[i]);
            // Hashes the ASCII of the joined Base64 text, not the decoded key bytes.
            byte[] hash = digest.digest(encoded.getBytes(StandardCharsets.US_ASCII));
            // hex emits lowercase, so pinned fingerprints must be lowercase to compare equal.
            if (!PUBLIC_FINGERPRINTS[i].equals(hex(hash))) {
                continue;
            }
            out.add(factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded))));
        }
        return out;
    }

    /** Trusted public keys, each a Base64 X.509 encoding split into fragments. */
    private static final String[][] PUBLIC_KEYS = {
        { "MCowBQYDK2VwAyEAfeSe", "jYtgCWlZH2ue2d0dJ0V3", "nIzcDNI/sHfrR3LeEH0=" },
        { "MCowBQYDK2VwAyEA1wZ2", "YIH7d5mDUdywHe20w/Jp", "G9PYaJmvlsyPThrFVMA=" },
    };

    /** SHA-256 fingerprints of the joined entries of {@link #PUBLIC_KEYS}, by index. */
    private static final String[] PUBLIC_FINGERPRINTS = {
        "ba4ffcfcbdf71bb24a9df6492f92db199af5e604b3186887b42fac304c587819",
        "a1f5021d4e9a09de00b5d665ae25731cae0d0c67c2df1fd74bd7ddb7c3b3d846",
    };

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF drops sign extension. Byte 0xAB (-85) gives "a" then "b".
            out.append(Character.forDigit((b >> 4) & 0xF, 16));
            out.append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    /**
     * Produce a signed key for a license.
     *
     * @param license the record to embed
     * @param privateKey the Ed25519 signing key
     * @return the complete {@code SLG1.x.y} string
     */
    public static String sign(License license, PrivateKey privateKey) throws Exception {
        // The key is signed over exactly these encoded bytes. verify accepts it only if
        // License.decode can read them back.
        byte[] payload = license.encode();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(payload);
        byte[] signature = signer.sign();
        // URL-safe and unpadded, so the key holds no '+', '/' or '='. '.' then appears only as the
        // separator.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return PREFIX + "." + encoder.encodeToString(payload) + "." + encoder.encodeToString(signature);
    }

    /**
     * A shortened form of a key that is safe to log.
     */
    public static String mask(String key) {
        if (key == null) {
            return "-";
        }
        String clean = key.replaceAll("\\s+", "");
        // Keys of 16 characters or fewer are hidden completely. A 40-character key shows 8 leading
        // and 6 trailing characters, hiding 26.
        if (clean.length() <= 16) {
            return "****";
        }
        return clean.substring(0, 8) + "…" + clean.substring(clean.length() - 6);
    }
}
