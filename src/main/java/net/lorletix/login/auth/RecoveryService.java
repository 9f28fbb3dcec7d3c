package net.lorletix.login.auth;

import java.security.SecureRandom;
import java.util.Locale;

import net.lorletix.login.LoginCore;

/**
 * Password recovery, by a one-time code issued by staff or by answering a security question.
 *
 * <p>A successful recovery sets the new password, clears the stored session and revokes every
 * trusted device of the account.
 */
public final class RecoveryService {

    /** Code alphabet without the easily confused characters I, L, O, 0 and 1. */
    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    /** What a recovery attempt came to. */
    public enum Result {
        OK,
        NO_CODE,
        EXPIRED,
        WRONG,
        /** The new password failed the configured policy. */
        BAD_PASSWORD,
        FAILED
    }

    private final LoginCore core;
    private final SecureRandom random = new SecureRandom();

    public RecoveryService(LoginCore core) {
        this.core = core;
    }

    /**
     * Mints a one-time code for {@code account}, stores only its hash, and returns it in plain text.
     *
     * @param issuedBy who issued the code, stored with it
     */
    public String issue(Account account, String issuedBy) {
        if (account == null) return null;
        int length = core.settings().staffCodeLength();
        StringBuilder code = new StringBuilder(length + 1);
        for (int i = 0; i < length; i++) {
            // length counts code characters only. A dash follows every fourth one: 8 gives
            // "ABCD-EFGH", 12 gives "ABCD-EFGH-JKMN".
            if (i > 0 && i % 4 == 0) code.append('-');
            code.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        String plain = code.toString();
        // Only the BCrypt hash is stored, so the returned plain code cannot be shown again later.
        core.accounts().setRecovery(account.key(), core.auth().hasher().hash(plain),
            System.currentTimeMillis() + core.settings().staffCodeMillis(), issuedBy);
        return plain;
    }

    /**
     * Redeems a staff code: sets the new password, cancelling the code and every trusted device.
     */
    public Result redeem(Account account, String code, String newPassword, String address) {
        if (account == null) return Result.NO_CODE;
        PasswordPolicy.Result policy = core.auth().policy().check(newPassword, account.name());
        // The password policy is checked before the code, so a bad password is reported even when
        // the code is wrong.
        if (!policy.ok()) return Result.BAD_PASSWORD;

        AccountRepository.RecoveryRow row = core.accounts().recovery(account.key());
        if (row == null) return Result.NO_CODE;
        // An expired code is deleted when it is presented.
        if (row.expiresAt() < System.currentTimeMillis()) {
            core.accounts().clearRecovery(account.key());
            return Result.EXPIRED;
        }
        // Uppercasing lets the code be typed in lower case. Dashes are kept and were part of the
        // hashed value, so they must be typed.
        String clean = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        // A wrong code leaves the stored code in place until it expires or is used.
        if (!core.auth().hasher().verify(clean, row.codeHash())) return Result.WRONG;

        // The code is cleared before the save, so it is used up even if the save fails.
        core.accounts().clearRecovery(account.key());
        String hash = core.auth().hasher().hash(newPassword);
        // An empty session value with time 0 clears any remembered session.
        boolean saved = core.accounts().save(account.withPassword(hash).withSession("", 0));
        if (!saved) return Result.FAILED;

        // Devices are revoked only after the new password is saved.
        core.auth().revokeDevices(account.key());
        core.auth().history(System.currentTimeMillis(), account.key(), account.name(),
            address, "RECOVER", "OK", "STAFF_CODE");
        return Result.OK;
    }

    /**
     * Stores a security question. The answer is matched case- and whitespace-insensitively and kept
     * only as a hash.
     */
    public boolean setQuestion(Account account, String question, String answer) {
        if (account == null || question == null || question.isBlank()
            || answer == null || answer.isBlank()) return false;
        // The same normalize() runs when answering, so changing it makes existing answers stop
        // matching.
        String hash = core.auth().hasher().hash(normalize(answer));
        return core.accounts().save(account.withQuestion(question.trim(), hash));
    }

    /**
     * Answers the stored question. On a correct answer the new password is set and every trusted
     * device is revoked.
     */
    public Result answer(Account account, String answer, String newPassword, String address) {
        // NO_CODE also stands for "no question set" and for questions turned off in the config.
        if (account == null || !account.hasQuestion() || !core.settings().questionEnabled()) return Result.NO_CODE;

        PasswordPolicy.Result policy = core.auth().policy().check(newPassword, account.name());
        if (!policy.ok()) return Result.BAD_PASSWORD;

        if (!core.auth().hasher().verify(normalize(answer), account.answerHash())) {
            return Result.WRONG;
        }

        String hash = core.auth().hasher().hash(newPassword);
        boolean saved = core.accounts().save(account.withPassword(hash).withSession("", 0));
        if (!saved) return Result.FAILED;

        core.auth().revokeDevices(account.key());
        core.auth().history(System.currentTimeMillis(), account.key(), account.name(),
            address, "RECOVER", "OK", "QUESTION");
        return Result.OK;
    }

    /**
     * Canonical form of an answer, so that "Blue" and "  blue " are the same answer. Collapses runs of
     * whitespace, which is what sloppy typing produces.
     */
    public static String normalize(String answer) {
        if (answer == null) return "";
        // Example: "  Deep \t Blue " becomes "deep blue".
        return answer.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }
}
