package net.lorletix.login.auth;

import java.util.Locale;
import java.util.Set;

/** The rules a new password must meet. Holds no state beyond the settings it was built with. */
public final class PasswordPolicy {

    /** Verdict of {@link #check}: {@code messageKey} names the broken rule, {@code null} when ok. */
    public record Result(boolean ok, String messageKey) {
        /** Shared verdict for a password that meets every rule. */
        static final Result OK = new Result(true, null);

        static Result fail(String messageKey) {
            return new Result(false, messageKey);
        }
    }

    private final int minLength;
    private final int maxLength;
    private final boolean requireLetterAndDigit;
    private final boolean forbidNameAsPassword;
    private final Set<String> forbiddenPasswords;

    /**
     * @param forbiddenPasswords entries already trimmed and lower-cased, as {@code Settings} stores them
     */
    public PasswordPolicy(int minLength, int maxLength, boolean requireLetterAndDigit,
                          boolean forbidNameAsPassword, Set<String> forbiddenPasswords) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.requireLetterAndDigit = requireLetterAndDigit;
        this.forbidNameAsPassword = forbidNameAsPassword;
        // A copy, so a later reload of the settings does not change a policy already in use.
        this.forbiddenPasswords = Set.copyOf(forbiddenPasswords);
    }

    public int minLength() {
        return minLength;
    }

    public int maxLength() {
        return maxLength;
    }

    /**
     * Checks a candidate password. The rules run in a fixed order and the first one broken is
     * reported; callers send its key with the {@code min} and {@code max} placeholders.
     */
    public Result check(String password, String playerName) {
        if (password == null || password.length() < minLength) {
            return Result.fail("password.too-short");
        }
        if (password.length() > maxLength) {
            return Result.fail("password.too-long");
        }
        if (requireLetterAndDigit && !(password.chars().anyMatch(Character::isLetter)
                && password.chars().anyMatch(Character::isDigit))) {
            return Result.fail("password.letter-and-digit");
        }
        if (forbidNameAsPassword && playerName != null && password.equalsIgnoreCase(playerName)) {
            return Result.fail("password.same-as-name");
        }
        // Normalised the way Settings normalises the list, so the lookup is exact.
        if (forbiddenPasswords.contains(password.trim().toLowerCase(Locale.ROOT))) {
            return Result.fail("password.forbidden");
        }
        // Checked in bytes, last, apart from maxLength: bcrypt takes at most 72, so a password
        // within maxLength characters can still be too long.
        if (PasswordHasher.byteLength(password) > PasswordHasher.BCRYPT_MAX_BYTES) {
            return Result.fail("password.too-long");
        }
        return Result.OK;
    }
}
