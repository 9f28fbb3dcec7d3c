/*
 * Holds one account as an immutable record of sixteen components, with small derived checks and
 * copy methods. Each with method builds a fresh record that passes the other components through
 * unchanged, except that withPassword also resets mustChangePassword. Callers must keep and save
 * the returned copy, because the record they started from is never altered. The checks treat null
 * and blank strings alike as absent.
 */
package net.lorletix.login.auth;

import java.util.Locale;
import java.util.UUID;

/** One registered account. */
public record Account(
        String key,
        String uuid,
        String name,
        String passwordHash,
        long registeredAt,
        String registeredIp,
        long lastLoginAt,
        String lastIp,
        boolean premium,
        String totpSecret,
        boolean totpEnabled,
        String question,
        String answerHash,
        boolean mustChangePassword,
        String sessionIp,
        long sessionUntil) {

    /**
     * A null name gives an empty string. The root locale makes lowering give the same result
     * whatever the default locale is, so "Steve" becomes "steve".
     */
    public String nameLower() {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    /**
     * A null, blank or malformed uuid gives null instead of throwing, so callers need only a null
     * check.
     */
    public UUID uuidOrNull() {
        try {
            return uuid == null || uuid.isBlank() ? null : UUID.fromString(uuid);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /**
     * A question counts only when both the prompt and its stored answer hash are non-blank. One
     * without the other reads as no question.
     */
    public boolean hasQuestion() {
        return question != null && !question.isBlank() && answerHash != null && !answerHash.isBlank();
    }

    /**
     * The enabled flag alone is not enough: a null or blank secret also makes this false.
     */
    public boolean hasTwoFactor() {
        return totpEnabled && totpSecret != null && !totpSecret.isBlank();
    }

    /** Is a saved session still good for this address and moment. */
    public boolean sessionValid(String address, boolean strictAddress, long now) {
        // Expiry is checked first and ends inclusively. With sessionUntil 1000 and now 1000, this
        // returns false.
        if (sessionUntil <= now) {
            return false;
        }
        // Without strict address checking, any unexpired session is accepted whatever address is
        // given.
        if (!strictAddress) {
            return true;
        }
        // A strict check needs a recorded, non-blank session address that is exactly equal to the
        // given one. A null address therefore never matches.
        return sessionIp != null && !sessionIp.isBlank() && sessionIp.equals(address);
    }

    /**
     * Along with the new hash, this copy sets mustChangePassword to false, so setting any password
     * clears a forced change.
     */
    public Account withPassword(String hash) {
        return new Account(key, uuid, name, hash, registeredAt, registeredIp, lastLoginAt, lastIp, premium,
                totpSecret, totpEnabled, question, answerHash, false, sessionIp, sessionUntil);
    }

    /**
     * Records the login time and address. A null shownName keeps the current name; any other value
     * replaces it, which also changes nameLower.
     */
    public Account withLogin(long at, String address, String shownName) {
        return new Account(key, uuid, shownName == null ? name : shownName, passwordHash, registeredAt,
                registeredIp, at, address, premium, totpSecret, totpEnabled, question, answerHash,
                mustChangePassword, sessionIp, sessionUntil);
    }

    /**
     * An until value at or below the current time makes sessionValid return false straight away.
     */
    public Account withSession(String address, long until) {
        return new Account(key, uuid, name, passwordHash, registeredAt, registeredIp, lastLoginAt, lastIp,
                premium, totpSecret, totpEnabled, question, answerHash, mustChangePassword, address, until);
    }

    public Account withTotp(String secret, boolean enabled) {
        return new Account(key, uuid, name, passwordHash, registeredAt, registeredIp, lastLoginAt, lastIp,
                premium, secret, enabled, question, answerHash, mustChangePassword, sessionIp, sessionUntil);
    }

    /**
     * The second argument becomes answerHash exactly as given; no hashing happens here.
     */
    public Account withQuestion(String prompt, String answer) {
        return new Account(key, uuid, name, passwordHash, registeredAt, registeredIp, lastLoginAt, lastIp,
                premium, totpSecret, totpEnabled, prompt, answer, mustChangePassword, sessionIp, sessionUntil);
    }

    public Account withUuid(String newUuid) {
        return new Account(key, newUuid, name, passwordHash, registeredAt, registeredIp, lastLoginAt, lastIp,
                premium, totpSecret, totpEnabled, question, answerHash, mustChangePassword, sessionIp, sessionUntil);
    }

    public Account withMustChangePassword(boolean value) {
        return new Account(key, uuid, name, passwordHash, registeredAt, registeredIp, lastLoginAt, lastIp,
                premium, totpSecret, totpEnabled, question, answerHash, value, sessionIp, sessionUntil);
    }

    public Account withPremium(boolean value) {
        return new Account(key, uuid, name, passwordHash, registeredAt, registeredIp, lastLoginAt, lastIp,
                value, totpSecret, totpEnabled, question, answerHash, mustChangePassword, sessionIp,
                sessionUntil);
    }
}
