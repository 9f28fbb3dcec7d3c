/*
 * Defines the table layout, secondary indexes and schema version used by Database. Database's
 * constructor drives it over one connection in a fixed order: it runs every string from
 * statements, then createIndexes, then migrate. statements only builds DDL text, with table names
 * taken from Database's prefixed fields, so repeat runs rely on IF NOT EXISTS. createIndexes reads
 * the existing index names through metadata first and creates only the missing ones. migrate then
 * stores the schema_version row in the meta table.
 */
package net.lorletix.login.core.storage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Schema del database e versione.
 * Parla il dialetto MySQL, comune anche a H2 in modalita' MySQL: lo stesso SQL
 * gira sul file locale e su MySQL/MariaDB. La versione dello schema e' salvata
 * nella tabella meta.
 */
public final class Schema {

    /** Versione corrente dello schema. */
    public static final int VERSION = 2;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Schema() {}

    /** @return le istruzioni CREATE TABLE, con i nomi gia' prefissati */
    public static List<String> statements(Database db) {
        // Database runs these in list order. No table declares a foreign key, so their order among
        // themselves carries no dependency.
        List<String> out = new ArrayList<>();

        // Each %s is filled by formatted with the prefixed name from Database; for example, prefix
        // "sl_" gives sl_accounts. name_lower sits beside name so lookups can use the index built
        // on it below. The IP columns use VARCHAR(45), which fits the longest textual IPv6 form.
        out.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    account_key   VARCHAR(64)  NOT NULL,
                    uuid          VARCHAR(36),
                    name          VARCHAR(32)  NOT NULL,
                    name_lower    VARCHAR(32)  NOT NULL,
                    password      VARCHAR(120) NOT NULL,
                    registered_at BIGINT       NOT NULL DEFAULT 0,
                    registered_ip VARCHAR(45),
                    last_login    BIGINT       NOT NULL DEFAULT 0,
                    last_ip       VARCHAR(45),
                    premium       TINYINT      NOT NULL DEFAULT 0,
                    totp_secret   VARCHAR(64),
                    totp_enabled  TINYINT      NOT NULL DEFAULT 0,
                    totp_last     BIGINT       NOT NULL DEFAULT 0,
                    question      VARCHAR(160),
                    answer_hash   VARCHAR(120),
                    must_change   TINYINT      NOT NULL DEFAULT 0,
                    session_ip    VARCHAR(45),
                    session_until BIGINT       NOT NULL DEFAULT 0,
                    PRIMARY KEY (account_key)
                )""".formatted(db.tAccounts));

        // Registro audit delle azioni
        out.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    id          BIGINT       NOT NULL AUTO_INCREMENT,
                    ts          BIGINT       NOT NULL,
                    account_key VARCHAR(64),
                    name        VARCHAR(32),
                    ip          VARCHAR(45),
                    action      VARCHAR(24)  NOT NULL,
                    result      VARCHAR(24)  NOT NULL,
                    detail      VARCHAR(96),
                    PRIMARY KEY (id)
                )""".formatted(db.tHistory));

        // Cache premium per nome
        out.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    name_lower  VARCHAR(32)  NOT NULL,
                    uuid        VARCHAR(36),
                    premium     TINYINT      NOT NULL DEFAULT 0,
                    checked_at  BIGINT       NOT NULL DEFAULT 0,
                    PRIMARY KEY (name_lower)
                )""".formatted(db.tPremium));

        // Snapshot di posizione, modalita' e inventario del giocatore
        out.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    uuid        VARCHAR(36)  NOT NULL,
                    world       VARCHAR(64),
                    x           DOUBLE       NOT NULL DEFAULT 0,
                    y           DOUBLE       NOT NULL DEFAULT 0,
                    z           DOUBLE       NOT NULL DEFAULT 0,
                    yaw         FLOAT        NOT NULL DEFAULT 0,
                    pitch       FLOAT        NOT NULL DEFAULT 0,
                    gamemode    VARCHAR(16),
                    flying      TINYINT      NOT NULL DEFAULT 0,
                    allow_fly   TINYINT      NOT NULL DEFAULT 0,
                    inventory   MEDIUMTEXT,
                    armour      MEDIUMTEXT,
                    saved_at    BIGINT       NOT NULL DEFAULT 0,
                    PRIMARY KEY (uuid)
                )""".formatted(db.tLimbo));

        // Backup code, hash separati dal profilo account
        out.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    id          BIGINT       NOT NULL AUTO_INCREMENT,
                    account_key VARCHAR(64)  NOT NULL,
                    code_hash   VARCHAR(120) NOT NULL,
                    used_at     BIGINT       NOT NULL DEFAULT 0,
                    PRIMARY KEY (id)
                )""".formatted(db.tBackup));

        // Codice di recovery per account, con scadenza e autore
        out.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    account_key VARCHAR(64)  NOT NULL,
                    code_hash   VARCHAR(120) NOT NULL,
                    expires_at  BIGINT       NOT NULL DEFAULT 0,
                    issued_by   VARCHAR(32),
                    PRIMARY KEY (account_key)
                )""".formatted(db.tRecovery));

        // Registro persistente delle registrazioni per IP
        out.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    id          BIGINT       NOT NULL AUTO_INCREMENT,
                    ip          VARCHAR(45)  NOT NULL,
                    ts          BIGINT       NOT NULL,
                    name        VARCHAR(32),
                    PRIMARY KEY (id)
                )""".formatted(db.tRegistrations));

        // Dispositivi ricordati: solo HASH del token
        out.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    id          BIGINT       NOT NULL AUTO_INCREMENT,
                    account_key VARCHAR(64)  NOT NULL,
                    token_hash  CHAR(64)     NOT NULL,
                    created_at  BIGINT       NOT NULL DEFAULT 0,
                    last_used   BIGINT       NOT NULL DEFAULT 0,
                    expires_at  BIGINT       NOT NULL DEFAULT 0,
                    last_ip     VARCHAR(45),
                    PRIMARY KEY (id)
                )""".formatted(db.tDevices));

        // A key/value table. migrate keeps a single row here with mkey schema_version and the
        // version stored as text in mvalue.
        out.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    mkey        VARCHAR(64)  NOT NULL,
                    mvalue      VARCHAR(255),
                    PRIMARY KEY (mkey)
                )""".formatted(db.tMeta));

        // A new list is built on every call, so callers can change it freely.
        return out;
    }

    /**
     * Indici secondari. Si controlla prima in DatabaseMetaData quali esistono gia',
     * e si crea solo quelli mancanti; un errore di creazione viene ignorato.
     */
    public static void createIndexes(Database db, Connection c) throws SQLException {
        // Each entry is an index name, a table and a column list that is appended verbatim,
        // parentheses included. Index names are fixed and do not carry the table prefix.
        String[][] indexes = {
                {"idx_sl_acc_name", db.tAccounts, "(name_lower)"},
                {"idx_sl_acc_uuid", db.tAccounts, "(uuid)"},
                {"idx_sl_acc_regip", db.tAccounts, "(registered_ip)"},
                {"idx_sl_hist_time", db.tHistory, "(ts)"},
                {"idx_sl_hist_name", db.tHistory, "(name)"},
                {"idx_sl_hist_ip", db.tHistory, "(ip)"},
                {"idx_sl_prem_time", db.tPremium, "(checked_at)"},
                {"idx_sl_backup_acc", db.tBackup, "(account_key)"},
                {"idx_sl_reg_ip", db.tRegistrations, "(ip, ts)"},
                {"idx_sl_dev_hash", db.tDevices, "(token_hash)"},
                {"idx_sl_dev_acc", db.tDevices, "(account_key)"}
        };
        // Read once before the loop, so each candidate costs one set lookup instead of one
        // metadata query.
        Set<String> existing = existingIndexes(c);
        try (Statement st = c.createStatement()) {
            for (String[] idx : indexes) {
                // Both sides are lowercased because drivers may report index names in upper or
                // lower case.
                if (existing.contains(idx[0].toLowerCase(Locale.ROOT))) continue;
                // Each index has its own try, so one failed CREATE INDEX does not stop the
                // remaining entries. The shared Statement stays open across the loop.
                try {
                    st.executeUpdate("CREATE INDEX " + idx[0] + " ON " + idx[1] + " " + idx[2]);
                } catch (SQLException e) {
                    // L'indice e' un acceleratore, il plugin funziona anche senza.
                }
            }
        }
    }

    /** Nomi degli indici gia' presenti nel database corrente. */
    private static Set<String> existingIndexes(Connection c) {
        Set<String> found = new HashSet<>();
        try {
            DatabaseMetaData meta = c.getMetaData();
            // The "%" pattern with type TABLE lists every table visible on the connection, not
            // only the prefixed ones. A name found on any of them therefore counts as existing.
            try (ResultSet tables = meta.getTables(null, null, "%", new String[]{"TABLE"})) {
                while (tables.next()) {
                    String table = tables.getString("TABLE_NAME");
                    if (table == null) continue;
                    // unique=false asks for all indexes, not just unique ones. approximate=true
                    // lets the driver answer from cached statistics.
                    try (ResultSet idx = meta.getIndexInfo(null, null, table, false, true)) {
                        while (idx.next()) {
                            String name = idx.getString("INDEX_NAME");
                            if (name != null) found.add(name.toLowerCase(Locale.ROOT));
                        }
                    } catch (SQLException ignored) {
                        // Indici della tabella non leggibili: si salta la tabella.
                    }
                }
            }
        } catch (SQLException ignored) {
            // Se il metadata non risponde, si tenta comunque la creazione.
        }
        // When metadata fails, the set comes back empty or partial. createIndexes then tries the
        // missing entries and relies on its per-index catch.
        return found;
    }

    /**
     * Registra la versione corrente dello schema nella tabella meta; sicura da
     * lanciare a ogni avvio.
     */
    public static void migrate(Database db, Connection c) throws SQLException {
        // Yields 0 when the row is missing, the query fails, or the stored value is not an
        // integer.
        int current = readVersion(db, c);
        if (current >= VERSION) {
            writeVersion(db, c, VERSION);
            return;
        }
        // Both paths leave the row holding VERSION. For example, a stored "1" reads as 1, which is
        // less than 2, so it is rewritten as "2". A stored "2" is rewritten as "2" again.
        writeVersion(db, c, VERSION);
    }

    private static int readVersion(Database db, Connection c) {
        // The table name is concatenated because identifiers cannot be bound as parameters. It
        // comes from Database, whose prefix is filtered to lowercase letters, digits and
        // underscore.
        try (PreparedStatement ps = c.prepareStatement("SELECT mvalue FROM " + db.tMeta + " WHERE mkey = ?")) {
            ps.setString(1, "schema_version");
            try (ResultSet rs = ps.executeQuery()) {
                // A non-numeric value makes parseInt throw NumberFormatException, which the catch
                // below turns into version 0.
                if (rs.next()) return Integer.parseInt(rs.getString(1));
            }
        } catch (Exception ignored) {
            // tabella appena creata o valore mancante: parte da 0
        }
        return 0;
    }

    /**
     * Deleting first leaves at most one schema_version row, since a second insert would break the
     * mkey primary key. With auto-commit on, a failure between the two statements leaves no row,
     * which readVersion later reads as 0.
     */
    private static void writeVersion(Database db, Connection c, int version) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + db.tMeta + " WHERE mkey = ?")) {
            ps.setString(1, "schema_version");
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + db.tMeta + " (mkey, mvalue) VALUES (?, ?)")) {
            ps.setString(1, "schema_version");
            ps.setString(2, String.valueOf(version));
            ps.executeUpdate();
        }
    }

    /**
     * Looks the column up through metadata using the names as given, then retries with both names
     * upper-cased for drivers that store identifiers in upper case.
     */
    private static boolean hasColumn(Connection c, String table, String column) {
        try {
            DatabaseMetaData meta = c.getMetaData();
            try (ResultSet rs = meta.getColumns(null, null, table, column)) {
                if (rs.next()) return true;
            }
            try (ResultSet rs = meta.getColumns(null, null, table.toUpperCase(Locale.ROOT),
                    column.toUpperCase(Locale.ROOT))) {
                return rs.next();
            }
        } catch (SQLException e) {
            // A metadata error returns false, which a caller cannot tell apart from a missing
            // column.
            return false;
        }
    }
}
