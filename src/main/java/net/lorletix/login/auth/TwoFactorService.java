/*
 * Holds the two-factor rules used by the flow and by login. begin makes a fresh TOTP secret, its
 * URI and the configured number of backup codes. confirm checks a first code before saving the
 * secret, the backup code hashes and the matched counter. verify accepts either a TOTP code newer
 * than the stored counter or one stored backup code, which it consumes, and disable clears the
 * secret and backup codes.
 */
package net.lorletix.login.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.login.LoginCore;

/**
 * Verifica 2FA al login, attivazione e disattivazione.
 */
public final class TwoFactorService {

    private final LoginCore core;

    /** Esito della verifica, con i codici di recupero rimasti. */
    public record Result(boolean ok, boolean backupUsed, int backupLeft) {
        /**
         * Shared failure result: no backup code used and zero left.
         */
        static final Result NO = new Result(false, false, 0);
    }

    /** Materiale generato per l'attivazione. */
    public record Setup(String secret, String uri, List<String> backupCodes) {}

    public TwoFactorService(LoginCore core) { this.core = core; }

    public Setup begin(Account account) {
        String secret = Totp.newSecret();
        String uri = Totp.uri(core.settings().twoFactorIssuer(), account.name(), secret);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < core.settings().backupCodes(); i++) codes.add(Totp.newBackupCode());
        return new Setup(secret, uri, codes);
    }

    /** Conferma l'attivazione: prima verifica che l'utente abbia davvero il codice in mano. */
    public boolean confirm(Account account, String secret, String code, List<String> backupCodes) {
        // Totp.verify returns the matched time-step counter, or a negative value when no step in
        // the window matches.
        long counter = Totp.verify(secret, code, System.currentTimeMillis(), core.settings().twoFactorWindow());
        if (counter < 0L) return false;
        PasswordHasher hasher = core.auth().hasher();
        List<String> hashes = new ArrayList<>(backupCodes.size());
        // Backup codes are stored only as hashes; the plain list stays with the caller.
        for (String backup : backupCodes) hashes.add(hasher.hash(backup));
        Account updated = account.withTotp(secret, true);
        // If the account save fails, nothing else is written and confirmation fails.
        if (!core.accounts().save(updated)) return false;
        core.accounts().replaceBackupCodes(account.key(), hashes);
        // Storing the confirming code's counter means that same code cannot then be used to log
        // in.
        core.accounts().setTotpLast(account.key(), counter);
        return true;
    }

    public boolean disable(Account account) {
        if (account == null) return false;
        // Backup codes are cleared only after the account was saved with two-factor off.
        boolean saved = core.accounts().save(account.withTotp("", false));
        if (saved) core.accounts().replaceBackupCodes(account.key(), List.of());
        return saved;
    }

    public Result verify(Account account, String code) {
        if (account == null || !account.hasTwoFactor() || code == null) return Result.NO;
        long now = System.currentTimeMillis();
        long counter = Totp.verify(account.totpSecret(), code, now, core.settings().twoFactorWindow());
        if (counter >= 0L) {
            // Codice già usato entro la finestra: è un replay.
            long last = core.accounts().totpLast(account.key());
            // Counters only move forward: with 5000 stored, steps 5000 and 4999 are refused, and
            // step 5001 is accepted and stored.
            if (counter <= last) return Result.NO;
            core.accounts().setTotpLast(account.key(), counter);
            return new Result(true, false, core.accounts().backupCodesLeft(account.key()));
        }
        // Niente TOTP: forse è un codice di recupero.
        String clean = code.replace(" ", "").trim().toUpperCase(Locale.ROOT);
        if (clean.length() < 8) return Result.NO;
        PasswordHasher hasher = core.auth().hasher();
        for (String hash : core.accounts().backupHashes(account.key())) {
            if (hasher.verify(clean, hash)) {
                // Il codice si consuma; se non riesce, l'accesso è negato.
                if (!core.accounts().useBackupCode(account.key(), hash, now)) return Result.NO;
                // The count is read after consuming, so it already excludes the code just used.
                return new Result(true, true, core.accounts().backupCodesLeft(account.key()));
            }
        }
        return Result.NO;
    }

    public int backupLeft(Account account) {
        return account == null ? 0 : core.accounts().backupCodesLeft(account.key());
    }
}
