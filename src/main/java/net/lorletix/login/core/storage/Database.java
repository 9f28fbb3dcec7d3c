package net.lorletix.login.core.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.lorletix.login.core.config.ConfigFile;
import net.lorletix.login.lib.hikari.HikariConfig;
import net.lorletix.login.lib.hikari.HikariDataSource;
import net.lorletix.login.lib.mariadb.Driver;

import org.bukkit.plugin.Plugin;

/**
 * Pool di connessioni e accesso SQL.
 * Parte sempre dal file locale H2 (niente da installare). Con
 * storage.mysql.enabled: true punta a MySQL/MariaDB: se non raggiungibile e il
 * fallback e' attivo, ricade sul file locale invece di bloccare l'avvio.
 * La compatibilita' SQL resta tramite MODE=MySQL sul driver H2.
 */
public final class Database {

    private final Plugin plugin;
    private final HikariDataSource dataSource;
    private final boolean usingLocalFile;
    private final String description;
    private final boolean logSql;

    /**
     * The table names below are built only here and are public so that Schema can format its DDL
     * with them.
     */
    public final String tAccounts;
    public final String tHistory;
    public final String tPremium;
    public final String tLimbo;
    public final String tBackup;
    public final String tRecovery;
    public final String tRegistrations;
    public final String tDevices;
    public final String tMeta;

    /** @param plugin il plugin */
    public Database(Plugin plugin, ConfigFile config) {
        this(plugin, config, true);
    }

    /** Costruttore con controllo licenza del MySQL. */
    public Database(Plugin plugin, ConfigFile config, boolean allowMysql) {
        this.plugin = plugin;
        // The prefix is concatenated straight into SQL identifiers, so it is filtered first. With
        // no config it falls back to "sl_".
        String p = safePrefix(config == null ? "sl_" : config.getString("storage.table-prefix", "sl_"));
        this.logSql = config != null && config.getBool("logging.log-sql", false);
        this.tAccounts = p + "accounts";
        this.tHistory = p + "history";
        this.tPremium = p + "premium";
        this.tLimbo = p + "limbo";
        this.tBackup = p + "backup_codes";
        this.tRecovery = p + "recovery";
        this.tRegistrations = p + "registrations";
        this.tDevices = p + "devices";
        this.tMeta = p + "meta";

        // MySQL is attempted only with a config and storage.mysql.enabled true. When allowMysql is
        // false, the request is turned off with an info log rather than an error.
        boolean mysqlWanted = config != null && config.getBool("storage.mysql.enabled", false);
        if (mysqlWanted && !allowMysql) {
            // Versione Free: il MySQL e' una feature Premium. DIFFERENZA CHIARA dal
            // fallback sotto: qui non c'e' nessun errore, e' la licenza. Il database
            // locale resta quello di sempre, con TUTTI i dati dentro.
            mysqlWanted = false;
            plugin.getLogger().info("Storage: MySQL fa parte della versione Premium. "
                    + "Questo server continua sul database locale, con tutti i suoi dati.");
        }
        // Fallback defaults to true. With a null config mysqlWanted is already false, so this
        // value is never consulted.
        boolean allowFallback = config == null || config.getBool("storage.fallback-to-local", true);

        HikariDataSource opened = null;
        boolean local = false;
        String what = "";

        // MySQL is tried first. On failure it either throws, when fallback is off, or leaves
        // opened null so the local block below takes over.
        if (mysqlWanted) {
            try {
                opened = openMySql(config);
                // These reads use the same keys and defaults as openMySql, so the logged target
                // matches the URL actually opened.
                what = "MySQL/MariaDB " + config.getString("storage.mysql.host", "127.0.0.1")
                        + ":" + config.getInt("storage.mysql.port", 3306)
                        + "/" + config.getString("storage.mysql.database", "shadowlogin");
                plugin.getLogger().info("Storage: collegato a " + what + ".");
            } catch (Exception e) {
                if (!allowFallback) {
                    throw new IllegalStateException("MySQL non risponde e storage.fallback-to-local e' false: " +
                            "il plugin non puo' partire", e);
                }
                // DIFFERENZA CHIARA rispetto alla licenza: qui il MySQL c'era ma non risponde.
                // Il server parte comunque sul database locale e avvisa.
                plugin.getLogger().warning("Storage: MySQL non raggiungibile (" + describe(e) +
                        "); si riparte sul database locale.");
            }
        }
        // Reached when MySQL was not wanted, or when it failed and fallback is allowed.
        if (opened == null) {
            opened = openLocalOrRecover(config);
            local = true;
            what = "H2 file locale (data/accounts.mv.db)";
            plugin.getLogger().info("Storage: database H2 locale in plugins/" + plugin.getName()
                    + "/data/ (compatibile MySQL). Metti storage.mysql.enabled: true in config.yml"
                    + " per usare un MySQL vero.");
        }
        // The fields must be set before createSchema, which pulls its connection from dataSource.
        this.dataSource = opened;
        this.usingLocalFile = local;
        this.description = what;
        createSchema();
    }

    /** Limita il prefisso a caratteri sicuri per gli identificatori SQL. */
    private static String safePrefix(String raw) {
        // Example: "My-Server." becomes "myserver", and "---" filters to nothing and becomes
        // "sl_". No underscore is appended, so "srv" gives "srvaccounts".
        if (raw == null || raw.isBlank()) return "sl_";
        StringBuilder out = new StringBuilder(raw.length());
        // Locale.ROOT keeps 'I' mapping to 'i'. A Turkish default locale would produce a dotless
        // i, which the filter would drop.
        for (char c : raw.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') out.append(c);
        }
        return out.isEmpty() ? "sl_" : out.toString();
    }

    /** Apre il pool verso MySQL/MariaDB secondo config.yml. */
    private HikariDataSource openMySql(ConfigFile config) throws SQLException {
        String host = config.getString("storage.mysql.host", "127.0.0.1");
        int port = config.getInt("storage.mysql.port", 3306);
        String db = config.getString("storage.mysql.database", "shadowlogin");
        String params = config.getString("storage.mysql.parameters",
                "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8");

        HikariConfig cfg = pool(config);
        // Host, port, database and parameters go into the URL as written. The parameters follow
        // the '?'.
        cfg.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + db + "?" + params);
        // Classe del driver esplicita: il DriverManager non sceglie un altro driver che accetti l'URL.
        cfg.setDriverClassName(Driver.class.getName());
        cfg.setUsername(config.getString("storage.mysql.username", "root"));
        cfg.setPassword(config.getString("storage.mysql.password", ""));
        // pool() sets an initialization-fail timeout, so building the pool can itself throw an
        // unchecked exception. That is why the constructor catches Exception and not only
        // SQLException.
        HikariDataSource opened = new HikariDataSource(cfg);
        // Prova subito la connessione: cosi' il fallback puo' scattare prima di toccare il gioco.
        try (Connection probe = opened.getConnection()) {
            probe.getMetaData();
        } catch (SQLException e) {
            // The pool is closed before rethrowing so that the fallback path does not leave its
            // threads running.
            opened.close();
            throw e;
        }
        return opened;
    }

    /**
     * Apre il file locale. Se esiste ma e' illeggibile lo mette da parte come
     * "accounts.unreadable.mv.db" e ne crea uno nuovo, avvisando in chiaro.
     */
    private HikariDataSource openLocalOrRecover(ConfigFile config) {
        try {
            return openLocal(config);
        } catch (Exception first) {
            File mv = new File(new File(plugin.getDataFolder(), "data"), "accounts.mv.db");
            // A file held open by another process (or by a pool not yet closed) is healthy, not
            // unreadable.
            boolean inUse = false;
            for (Throwable cause = first; cause != null; cause = cause.getCause()) {
                inUse |= cause instanceof SQLException sql
                        && sql.getErrorCode() == org.h2.api.ErrorCode.DATABASE_ALREADY_OPEN_1;
            }
            // Recovery runs only if the data file exists and is not in use. Otherwise the original
            // error propagates, wrapped only when it is checked.
            if (!mv.isFile() || inUse) {
                throw first instanceof RuntimeException re ? re : new IllegalStateException(first);
            }
            File aside = new File(mv.getParentFile(), "accounts.unreadable.mv.db");
            // Names go accounts.unreadable.mv.db, then accounts.unreadable-2.mv.db, -3 and so on,
            // so an earlier set-aside file is never overwritten.
            int n = 2;
            while (aside.exists()) aside = new File(mv.getParentFile(), "accounts.unreadable-" + (n++) + ".mv.db");
            // If the rename fails, startup stops and no new file is created over the old one.
            if (!mv.renameTo(aside)) {
                throw new IllegalStateException("Il database locale e' illeggibile (" + describe(first) +
                        ") e non si puo' spostare: " + mv.getAbsolutePath(), first);
            }
            plugin.getLogger().warning("Il database locale era illeggibile (" + describe(first) +
                    "). E' stato messo da parte come '" + aside.getName() + "' e ne " +
                    "e' stato creato uno nuovo: il server parte lo stesso.");
            // A second failure here is not caught and propagates to the constructor.
            return openLocal(config);
        }
    }

    /** Apre (crea se manca) il file locale H2. */
    private HikariDataSource openLocal(ConfigFile config) {
        File dir = new File(plugin.getDataFolder(), "data");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Non si e' potuta creare la cartella " + dir.getAbsolutePath());
        }
        // H2 appends ".mv.db" to this path, which yields the accounts.mv.db name checked during
        // recovery. Backslashes become '/' so Windows paths fit the URL.
        String path = new File(dir, "accounts").getAbsolutePath().replace('\\', '/');
        // MODE=MySQL and lower-cased identifiers let the same SQL run on both backends.
        // DB_CLOSE_ON_EXIT=FALSE leaves closing to the pool instead of H2's shutdown hook.
        StringBuilder url = new StringBuilder("jdbc:h2:file:").append(path)
                .append(";MODE=MySQL")
                .append(";DATABASE_TO_LOWER=TRUE")
                .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE")
                .append(";DB_CLOSE_ON_EXIT=FALSE")
                .append(";TRACE_LEVEL_FILE=0");
        // AUTO_SERVER lets another process open the same file at the same time. It is off unless
        // configured.
        if (config != null && config.getBool("storage.h2.auto-server", false)) {
            url.append(";AUTO_SERVER=TRUE");
        }
        HikariConfig cfg = pool(config);
        cfg.setJdbcUrl(url.toString());
        cfg.setDriverClassName(org.h2.Driver.class.getName());
        // H2 fixes these credentials when it creates the file, so later opens must use the same
        // ones.
        cfg.setUsername("sa");
        cfg.setPassword("");
        return new HikariDataSource(cfg);
    }

    /** Impostazioni comuni del pool. */
    private HikariConfig pool(ConfigFile config) {
        HikariConfig cfg = new HikariConfig();
        cfg.setPoolName("ShadowLogin-Pool");
        // Defaults: 10 connections, 2 idle, a 10000 ms connect timeout, a 600000 ms (10 min) idle
        // timeout and an 1800000 ms (30 min) lifetime.
        cfg.setMaximumPoolSize(config == null ? 10 : config.getInt("storage.pool.maximum-pool-size", 10));
        cfg.setMinimumIdle(config == null ? 2 : config.getInt("storage.pool.minimum-idle", 2));
        cfg.setConnectionTimeout(config == null ? 10000L : config.getLong("storage.pool.connection-timeout-ms", 10000L));
        cfg.setIdleTimeout(config == null ? 600000L : config.getLong("storage.pool.idle-timeout-ms", 600000L));
        cfg.setMaxLifetime(config == null ? 1800000L : config.getLong("storage.pool.max-lifetime-ms", 1800000L));
        // The first connection at pool creation waits at most as long as a normal borrow, 10000 ms
        // by default.
        cfg.setInitializationFailTimeout(cfg.getConnectionTimeout());
        return cfg;
    }

    /**
     * Uses the class name when the message is null or blank, so log lines never show "null".
     */
    private static String describe(Exception e) {
        String m = e.getMessage();
        return m == null || m.isBlank() ? e.getClass().getSimpleName() : m;
    }

    private void createSchema() {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            // The order matters: tables first, because indexes need them, and the meta table must
            // exist before migrate reads it.
            for (String ddl : Schema.statements(this)) st.executeUpdate(ddl);
            Schema.createIndexes(this, c);
            Schema.migrate(this, c);
        } catch (SQLException e) {
            // The constructor fails here, so nobody else would close the pool it opened.
            dataSource.close();
            throw new IllegalStateException("Non si e' potuto creare lo schema: " + e.getMessage(), e);
        }
    }

    /** @return una connessione dal pool, da chiudere dopo l'uso */
    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Esegue un'istruzione di modifica con parametri posizionali.
     * @param sql la query con ? al posto dei parametri
     * @param params i parametri in ordine
     * @return le righe modificate, -1 se l'operazione e' fallita
     */
    public int update(String sql, Object... params) {
        // Only the SQL text is logged, never the bound parameter values.
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL update fallito (" + e.getMessage() + "): " + sql);
            // -1 separates failure from 0 rows changed. The exception does not reach the caller.
            return -1;
        }
    }

    /** @return l'id generato da un INSERT, 0 se riuscito senza chiave, -1 se fallito */
    public long insert(String sql, Object... params) {
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            // Returns the generated key if it is numeric, 0 if rows changed without a key, and -1
            // if nothing changed or the statement failed.
            int done = ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    Object key = keys.getObject(1);
                    if (key instanceof Number n) return n.longValue();
                }
            } catch (SQLException ignored) {
                // Alcuni dialetti non espongono le chiavi generate: ok, success e' sufficiente.
            }
            return done > 0 ? 0 : -1;
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL insert fallito (" + e.getMessage() + "): " + sql);
            return -1;
        }
    }

    /** Esegue una SELECT e mappa ogni riga; le righe mappate a null vengono saltate. */
    public <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        List<T> out = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    T row = reader.read(rs);
                    // Null mappings are skipped, so first() returns the first non-null row.
                    if (row != null) out.add(row);
                }
            }
        } catch (SQLException e) {
            // On error the list keeps the rows read before the failure, possibly none, so callers
            // cannot tell failure from no match.
            plugin.getLogger().warning("SQL query fallita (" + e.getMessage() + "): " + sql);
        }
        return out;
    }

    /** Prima riga o null. */
    public <T> T first(String sql, RowReader<T> reader, Object... params) {
        // Every matching row is read and mapped before the first one is kept.
        List<T> rows = query(sql, reader, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Esegue piu' operazioni come un'unica transazione (tutto o niente).
     * @param work le operazioni da fare sulla connessione
     * @return true se e' andato tutto a buon fine
     */
    public boolean transaction(Consumer<Connection> work) {
        try (Connection c = dataSource.getConnection()) {
            // autoCommit is restored in finally because the connection goes back to the pool.
            boolean previous = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                work.accept(c);
                c.commit();
                return true;
            } catch (Exception e) {
                c.rollback();
                plugin.getLogger().warning("Transazione annullata: " + e.getMessage());
                return false;
            } finally {
                c.setAutoCommit(previous);
            }
        } catch (SQLException e) {
            // Also reached when rollback or restoring autoCommit fails, not only when opening the
            // connection fails.
            plugin.getLogger().warning("Non si e' potuta aprire una transazione: " + e.getMessage());
            return false;
        }
    }

    /** Mette i parametri in un PreparedStatement, nell'ordine. */
    public static void bind(PreparedStatement ps, Object... params) throws SQLException {
        // A null array binds nothing. JDBC indexes start at 1, so params[0] fills the first '?'.
        if (params == null) return;
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
    }

    // ---------------- info ----------------

    /** true se lo storage in uso e' il file locale H2 invece di MySQL. */
    public boolean usingLocalFile() { return usingLocalFile; }

    /** Descrizione leggibile del DB in uso, per i log. */
    public String description() { return description; }

    public void close() {
        // Safe to call twice: an already closed pool is skipped.
        if (dataSource != null && !dataSource.isClosed()) dataSource.close();
    }

    // ---------------- lettura riga ----------------

    @FunctionalInterface
    public interface RowReader<T> {
        /** @param row la riga corrente (gia' posizionata dal chiamante) */
        T read(ResultSet row) throws SQLException;
    }
}
