/*
 * Reads and writes accounts through the Database helper, keeping loaded and saved accounts in a
 * concurrent map keyed by account key so repeated finds skip the query. It also handles the side
 * tables: registrations per address, cached premium lookups, auth history, backup codes, recovery
 * codes, device tokens and the last two-factor counter. All of these use parameterised SQL against
 * table names taken from Database fields. Only save refreshes the cache, while delete, forget and
 * clearCache evict; every other write goes straight to the database. Each purge method deletes
 * rows whose time column is strictly before the given cut-off.
 */
package net.lorletix.login.auth;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.login.core.storage.Database;

/** Database access for accounts, with a small memory cache in front. */
public final class AccountRepository {

    /**
     * One stored result of a premium name lookup. checkedAt is the column purgePremium compares
     * against.
     */
    public record PremiumRow(String nameLower, String uuid, boolean premium, long checkedAt) {}

    /**
     * One auth history entry. Its detail is at most 96 characters, because history cuts it on
     * insert.
     */
    public record HistoryRow(long time, String name, String ip, String action, String result, String detail) {}

    /**
     * Recovery code data for an account. setRecovery deletes before inserting, so each call leaves
     * a single row for its key.
     */
    public record RecoveryRow(String accountKey, String codeHash, long expiresAt, String issuedBy) {}

    /**
     * A stored device token. addDevice starts lastUsed equal to createdAt.
     */
    public record DeviceRow(long id, String accountKey, String tokenHash, long createdAt, long lastUsed,
                            long expiresAt, String lastIp) {}

    private final Database db;
    /**
     * A ConcurrentHashMap, so calls from several threads can read and write entries without extra
     * locking. Its only size bound is the clear in remember.
     */
    private final Map<String, Account> cache = new ConcurrentHashMap<>();

    public AccountRepository(Database db) {
        this.db = db;
    }

    /**
     * Checks the cache first and queries only on a miss. A key with no row is not cached, so each
     * lookup of a missing account queries again.
     */
    public Account find(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        Account hit = cache.get(key);
        if (hit != null) {
            return hit;
        }
        Account loaded = db.first("SELECT * FROM " + db.tAccounts + " WHERE account_key = ?",
                AccountRepository::read, key);
        if (loaded != null) {
            remember(key, loaded);
        }
        return loaded;
    }

    /** Stores an account in the cache, emptying it first once it grows past its bound. */
    private void remember(String key, Account account) {
        // The whole map is emptied rather than one entry being evicted. At size 2001, the next put
        // clears everything and leaves just the new entry, even when that key was already present.
        if (cache.size() > 2000) {
            cache.clear();
        }
        cache.put(key, account);
    }

    /** Memory only. */
    public Account cached(String key) {
        // Never touches the database, so null here only means the account is not in memory.
        return key == null ? null : cache.get(key);
    }

    public boolean exists(String key) {
        return find(key) != null;
    }

    /**
     * Matches against the lowered name column with a lowered argument, so the lookup ignores case.
     * It returns every matching row, or an empty list for a null or blank name.
     */
    public List<Account> findByName(String name) {
        if (name == null || name.isBlank()) {
            return List.of();
        }
        return db.query("SELECT * FROM " + db.tAccounts + " WHERE name_lower = ?", AccountRepository::read,
                name.toLowerCase(Locale.ROOT));
    }

    public int count() {
        // When no row comes back, first gives null, which is read as zero.
        Integer value = db.first("SELECT COUNT(*) FROM " + db.tAccounts, rows -> rows.getInt(1));
        return value == null ? 0 : value;
    }

    /** Page of accounts, oldest registration first. */
    public List<Account> page(int offset, int limit) {
        // A limit below 1 is raised to 1 and a negative offset to 0, so page(-5, 0) returns at
        // most the oldest account.
        return db.query("SELECT * FROM " + db.tAccounts + " ORDER BY registered_at ASC LIMIT ? OFFSET ?",
                AccountRepository::read, Math.max(1, limit), Math.max(0, offset));
    }

    public List<Account> all() {
        return db.query("SELECT * FROM " + db.tAccounts + " ORDER BY registered_at ASC", AccountRepository::read);
    }

    /** Update the row when it exists, otherwise insert it. True when it is really stored. */
    public boolean save(Account account) {
        // A null account, or one with a null or blank key, is refused before any query runs.
        if (account == null || account.key() == null || account.key().isBlank()) {
            return false;
        }
        // Tries an UPDATE keyed by account_key first. Booleans are written as 1 or 0, which read
        // turns back into booleans.
        int updated = db.update("UPDATE " + db.tAccounts
                        + " SET uuid = ?, name = ?, name_lower = ?, password = ?, registered_at = ?,"
                        + " registered_ip = ?, last_login = ?, last_ip = ?, premium = ?, totp_secret = ?,"
                        + " totp_enabled = ?, question = ?, answer_hash = ?, must_change = ?, session_ip = ?,"
                        + " session_until = ? WHERE account_key = ?",
                account.uuid(), account.name(), account.nameLower(), account.passwordHash(),
                account.registeredAt(), account.registeredIp(), account.lastLoginAt(), account.lastIp(),
                account.premium() ? 1 : 0, account.totpSecret(), account.totpEnabled() ? 1 : 0,
                account.question(), account.answerHash(), account.mustChangePassword() ? 1 : 0,
                account.sessionIp(), account.sessionUntil(), account.key());
        // When the database reports no updated rows, an insert of the full row is tried instead.
        if (updated <= 0) {
            db.update("INSERT INTO " + db.tAccounts
                            + " (account_key, uuid, name, name_lower, password, registered_at, registered_ip,"
                            + " last_login, last_ip, premium, totp_secret, totp_enabled, question, answer_hash,"
                            + " must_change, session_ip, session_until) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    account.key(), account.uuid(), account.name(), account.nameLower(),
                    account.passwordHash(), account.registeredAt(), account.registeredIp(),
                    account.lastLoginAt(), account.lastIp(), account.premium() ? 1 : 0,
                    account.totpSecret(), account.totpEnabled() ? 1 : 0, account.question(),
                    account.answerHash(), account.mustChangePassword() ? 1 : 0,
                    account.sessionIp(), account.sessionUntil());
            // After inserting, the row is read back. The result is true only if the stored
            // password hash equals the given one, a null hash included.
            Account check = db.first("SELECT * FROM " + db.tAccounts + " WHERE account_key = ?",
                    AccountRepository::read, account.key());
            if (check == null) {
                return false;
            }
            // The cache takes the row as read back, not the argument, so it holds what the
            // database actually returned.
            remember(account.key(), check);
            return Objects.equals(check.passwordHash(), account.passwordHash());
        }
        // After a successful update, the argument itself is cached without being read back.
        remember(account.key(), account);
        return true;
    }

    public boolean delete(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        // Dependent backup, recovery and device rows are removed before the account row. Only the
        // final delete decides the result.
        db.update("DELETE FROM " + db.tBackup + " WHERE account_key = ?", key);
        db.update("DELETE FROM " + db.tRecovery + " WHERE account_key = ?", key);
        db.update("DELETE FROM " + db.tDevices + " WHERE account_key = ?", key);
        int removed = db.update("DELETE FROM " + db.tAccounts + " WHERE account_key = ?", key);
        // The key is evicted even when no account row was deleted.
        cache.remove(key);
        return removed > 0;
    }

    /**
     * Affects the cache only. The stored row is untouched, and the next find reloads it.
     */
    public void forget(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * Same name as cached(String), but this overload returns the number of cached entries.
     */
    public int cached() {
        return cache.size();
    }

    // ---- registration throttle -------------------------------------------

    public int registrationsFrom(String address, long sinceMillis) {
        // A null or blank address counts as zero without a query.
        if (address == null || address.isBlank()) {
            return 0;
        }
        // The lower bound is inclusive, so a row stamped exactly sinceMillis is counted.
        Integer value = db.first("SELECT COUNT(*) FROM " + db.tRegistrations + " WHERE ip = ? AND ts >= ?",
                rows -> rows.getInt(1), address, sinceMillis);
        return value == null ? 0 : value;
    }

    public void recordRegistration(String address, String name, long when) {
        // Each call adds a new row. Repeated registrations are counted individually until
        // purgeRegistrations removes rows older than its cut-off.
        db.insert("INSERT INTO " + db.tRegistrations + " (ip, ts, name) VALUES (?,?,?)", address, when, name);
    }

    public int purgeRegistrations(long olderThan) {
        return db.update("DELETE FROM " + db.tRegistrations + " WHERE ts < ?", olderThan);
    }

    // ---- premium lookup cache --------------------------------------------

    public PremiumRow premium(String nameLower) {
        if (nameLower == null || nameLower.isBlank()) {
            return null;
        }
        // The argument is lowered again before the query, so a mixed-case name still matches the
        // lowered key that savePremium writes.
        return db.first("SELECT * FROM " + db.tPremium + " WHERE name_lower = ?",
                rows -> new PremiumRow(rows.getString("name_lower"), rows.getString("uuid"),
                        rows.getInt("premium") != 0, rows.getLong("checked_at")),
                nameLower.toLowerCase(Locale.ROOT));
    }

    public void savePremium(String name, String uuid, boolean premium, long when) {
        // A null name becomes empty and is then rejected by the blank check, so nothing is
        // written.
        String key = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (key.isBlank()) {
            return;
        }
        // Updates the row for the lowered name first, and inserts only when no row was reported
        // changed.
        int updated = db.update("UPDATE " + db.tPremium
                + " SET uuid = ?, premium = ?, checked_at = ? WHERE name_lower = ?",
                uuid, premium ? 1 : 0, when, key);
        if (updated <= 0) {
            db.update("INSERT INTO " + db.tPremium + " (name_lower, uuid, premium, checked_at)"
                    + " VALUES (?,?,?,?)", key, uuid, premium ? 1 : 0, when);
        }
    }

    public int purgePremium(long olderThan) {
        return db.update("DELETE FROM " + db.tPremium + " WHERE checked_at < ?", olderThan);
    }

    // ---- auth history -----------------------------------------------------

    public void history(long when, String key, String name, String ip, String action, String result,
                        String detail) {
        // The detail is cut to 96 characters before insert; the other strings go in as given.
        db.insert("INSERT INTO " + db.tHistory + " (ts, account_key, name, ip, action, result, detail)"
                + " VALUES (?,?,?,?,?,?,?)", when, key, name, ip, action, result, cut(detail, 96));
    }

    public List<HistoryRow> historyOf(String name, int limit) {
        // The WHERE clause and its extra parameter are added only for a non-null name, which is
        // why there are two query calls with matching argument lists. A null name returns history
        // for all names, newest first.
        String sql = "SELECT * FROM " + db.tHistory
                + (name == null ? "" : " WHERE name = ?") + " ORDER BY ts DESC LIMIT ?";
        return name == null
                ? db.query(sql, AccountRepository::readHistory, Math.max(1, limit))
                : db.query(sql, AccountRepository::readHistory, name, Math.max(1, limit));
    }

    public List<HistoryRow> failuresSince(long since, int limit) {
        // Only rows whose result is exactly FAIL are returned, newest first, with at most max(1,
        // limit) rows.
        return db.query("SELECT * FROM " + db.tHistory
                        + " WHERE ts >= ? AND result = 'FAIL' ORDER BY ts DESC LIMIT ?",
                AccountRepository::readHistory, since, Math.max(1, limit));
    }

    public int purgeHistory(long olderThan) {
        return db.update("DELETE FROM " + db.tHistory + " WHERE ts < ?", olderThan);
    }

    // ---- backup codes -----------------------------------------------------

    public void replaceBackupCodes(String key, List<String> hashes) {
        // Every earlier code for the key is deleted, used or not, before the new hashes go in
        // unused. An empty list therefore leaves the account with no codes.
        db.update("DELETE FROM " + db.tBackup + " WHERE account_key = ?", key);
        for (String hash : hashes) {
            db.insert("INSERT INTO " + db.tBackup + " (account_key, code_hash, used_at) VALUES (?,?,0)",
                    key, hash);
        }
    }

    public List<String> backupHashes(String key) {
        // Used codes stay in the table with used_at set and are filtered out here.
        return db.query("SELECT code_hash FROM " + db.tBackup + " WHERE account_key = ? AND used_at = 0",
                rows -> rows.getString(1), key);
    }

    /** Marks a code used. True only when it was there and unused. */
    public boolean useBackupCode(String key, String hash, long when) {
        // The used_at = 0 condition means a second use of the same code updates nothing, so it
        // returns false.
        return db.update("UPDATE " + db.tBackup
                + " SET used_at = ? WHERE account_key = ? AND code_hash = ? AND used_at = 0",
                when, key, hash) > 0;
    }

    public int backupCodesLeft(String key) {
        Integer value = db.first("SELECT COUNT(*) FROM " + db.tBackup
                + " WHERE account_key = ? AND used_at = 0", rows -> rows.getInt(1), key);
        return value == null ? 0 : value;
    }

    // ---- recovery codes ---------------------------------------------------

    public void setRecovery(String key, String codeHash, long expiresAt, String issuedBy) {
        // Any earlier code for the key is removed first, so only the newest remains. issuedBy is
        // cut to 32 characters.
        db.update("DELETE FROM " + db.tRecovery + " WHERE account_key = ?", key);
        db.update("INSERT INTO " + db.tRecovery + " (account_key, code_hash, expires_at, issued_by)"
                + " VALUES (?,?,?,?)", key, codeHash, expiresAt, cut(issuedBy, 32));
    }

    public RecoveryRow recovery(String key) {
        // There is no expiry check here. The row comes back with expiresAt as stored, even if that
        // time has passed.
        return db.first("SELECT * FROM " + db.tRecovery + " WHERE account_key = ?",
                rows -> new RecoveryRow(rows.getString("account_key"), rows.getString("code_hash"),
                        rows.getLong("expires_at"), rows.getString("issued_by")), key);
    }

    public void clearRecovery(String key) {
        db.update("DELETE FROM " + db.tRecovery + " WHERE account_key = ?", key);
    }

    public int purgeRecovery(long now) {
        // The comparison is strictly before now, so a code expiring exactly at now survives this
        // purge.
        return db.update("DELETE FROM " + db.tRecovery + " WHERE expires_at < ?", now);
    }

    // ---- devices ----------------------------------------------------------

    public DeviceRow device(String tokenHash) {
        // The lookup is by token hash alone, whatever account the token belongs to.
        if (tokenHash == null || tokenHash.isBlank()) {
            return null;
        }
        return db.first("SELECT * FROM " + db.tDevices + " WHERE token_hash = ?",
                AccountRepository::readDevice, tokenHash);
    }

    public List<DeviceRow> devicesOf(String key) {
        if (key == null) {
            return List.of();
        }
        return db.query("SELECT * FROM " + db.tDevices + " WHERE account_key = ? ORDER BY created_at DESC",
                AccountRepository::readDevice, key);
    }

    public int countDevices(String key) {
        Integer value = db.first("SELECT COUNT(*) FROM " + db.tDevices + " WHERE account_key = ?",
                rows -> rows.getInt(1), key);
        return value == null ? 0 : value;
    }

    public boolean addDevice(String key, String tokenHash, long createdAt, long expiresAt, String ip) {
        // Returns true when the insert reports at least one changed row.
        return db.update("INSERT INTO " + db.tDevices
                + " (account_key, token_hash, created_at, last_used, expires_at, last_ip)"
                + " VALUES (?,?,?,?,?,?)", key, tokenHash, createdAt, createdAt, expiresAt, ip) > 0;
    }

    public boolean deleteDevice(long id) {
        return db.update("DELETE FROM " + db.tDevices + " WHERE id = ?", id) > 0;
    }

    public int deleteDevices(String key) {
        if (key == null) {
            return 0;
        }
        return db.update("DELETE FROM " + db.tDevices + " WHERE account_key = ?", key);
    }

    /** Keeps the newest devices up to the limit, drops the rest, and returns how many were removed. */
    public int trimDevices(String key, int keep) {
        // A keep below 1 removes nothing rather than everything.
        if (key == null || keep < 1) {
            return 0;
        }
        // Ids come back newest first, so every index from keep onward is deleted. With keep 3 and
        // five devices, the ones at index 3 and 4 go.
        List<Long> ids = db.query("SELECT id FROM " + db.tDevices + " WHERE account_key = ?"
                + " ORDER BY created_at DESC", rows -> rows.getLong(1), key);
        int removed = 0;
        for (int i = keep; i < ids.size(); i++) {
            // Each delete is a separate statement, and only those that actually removed a row are
            // counted.
            if (deleteDevice(ids.get(i))) {
                removed++;
            }
        }
        return removed;
    }

    public int purgeDevices(long now) {
        return db.update("DELETE FROM " + db.tDevices + " WHERE expires_at < ?", now);
    }

    // ---- two-factor counter -----------------------------------------------

    public long totpLast(String key) {
        // totp_last is not a component of Account, so it is read and written directly here and
        // never cached. A missing row gives 0.
        Long value = db.first("SELECT totp_last FROM " + db.tAccounts + " WHERE account_key = ?",
                rows -> rows.getLong(1), key);
        return value == null ? 0L : value;
    }

    public void setTotpLast(String key, long counter) {
        db.update("UPDATE " + db.tAccounts + " SET totp_last = ? WHERE account_key = ?", counter, key);
    }

    // ---- helpers ----------------------------------------------------------

    private static Account read(ResultSet rows) throws SQLException {
        // Maps one row to an Account. For premium, totp_enabled and must_change, any non-zero
        // integer becomes true, the inverse of the 1 or 0 that save writes.
        return new Account(
                rows.getString("account_key"),
                rows.getString("uuid"),
                rows.getString("name"),
                rows.getString("password"),
                rows.getLong("registered_at"),
                rows.getString("registered_ip"),
                rows.getLong("last_login"),
                rows.getString("last_ip"),
                rows.getInt("premium") != 0,
                rows.getString("totp_secret"),
                rows.getInt("totp_enabled") != 0,
                rows.getString("question"),
                rows.getString("answer_hash"),
                rows.getInt("must_change") != 0,
                rows.getString("session_ip"),
                rows.getLong("session_until"));
    }

    private static DeviceRow readDevice(ResultSet rows) throws SQLException {
        return new DeviceRow(rows.getLong("id"), rows.getString("account_key"),
                rows.getString("token_hash"), rows.getLong("created_at"), rows.getLong("last_used"),
                rows.getLong("expires_at"), rows.getString("last_ip"));
    }

    private static HistoryRow readHistory(ResultSet rows) throws SQLException {
        return new HistoryRow(rows.getLong("ts"), rows.getString("name"), rows.getString("ip"),
                rows.getString("action"), rows.getString("result"), rows.getString("detail"));
    }

    /**
     * Keeps the first max characters, so a 100-character detail with max 96 keeps 96. Null passes
     * through.
     */
    private static String cut(String value, int max) {
        if (value == null) {
            return null;
        }
        return value.length() <= max ? value : value.substring(0, max);
    }

    public Map<String, Integer> stats() {
        // LinkedHashMap keeps insertion order, so "account" is listed before "in cache". The
        // account count costs a query.
        Map<String, Integer> out = new LinkedHashMap<>();
        out.put("account", count());
        out.put("in cache", cache.size());
        return out;
    }

    /** Keys currently in the memory cache. */
    public List<String> cachedKeys() {
        // Returns a copy, so later cache changes do not alter the list that was handed out.
        return new ArrayList<>(cache.keySet());
    }
}
