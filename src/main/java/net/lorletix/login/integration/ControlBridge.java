package net.lorletix.login.integration;

import java.io.File;
import java.lang.reflect.Method;

import net.lorletix.login.LoginCore;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * "aggancio" opzionale di ShadowControl. Funziona in tutti e due i versi:
 *
 *  - cerchiamo il servizio {@code net.lorletix.control.api.SuiteControl} e, se
 *    c'e', lo interroghiamo (installazione/versione del resto della suite);
 *  - scriviamo {@code report.yml} nella cartella del plugin, un file leggibile
 *    anche a mano.
 *
 * Niente dipendenze di compilazione: la classe di ShadowControl si carica per
 * nome solo se esiste, e ogni chiamata ha il suo fallback.
 */
public final class ControlBridge {

    /**
     * This class is only looked up by name. When it is absent, the bridge stays "assente" and
     * every query returns its default.
     */
    private static final String API = "net.lorletix.control.api.SuiteControl";

    /** Formato della data davanti a ogni segnalazione in report.yml. */
    private static final java.time.format.DateTimeFormatter WHEN
            = java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm:ss")
            .withZone(java.time.ZoneId.systemDefault());

    private final LoginCore core;
    /** Ultime segnalazioni (al massimo 200), piu' nuove per prime. */
    private final java.util.Deque<Note> notes = new java.util.ArrayDeque<>();

    /** Una segnalazione: {@code kind} e' il genere, {@code text} cio' che e'
     *  successo. Mai password ne' segreti. */
    public record Note(long time, String kind, String text) {
    }
    private Object suite;
    private Method installed;
    private Method versionOf;
    private String status = "assente";
    private boolean announced;
    /** Segno che qualcosa e' cambiato: report.yml si riscrive solo in quel caso. */
    private volatile boolean dirty;

    public ControlBridge(LoginCore core) {
        this.core = core;
    }

    /**
     * Detection always runs. The write timer starts only when reports are enabled, and then
     * repeats every controlReportMillis after an equal first delay.
     */
    public void start() {
        detect();
        if (!core.settings().controlReports()) {
            return;
        }
        long every = core.settings().controlReportMillis();
        // asincrono: scrive un file, il thread del server non lo deve aspettare.
        core.scheduler().asyncTimer(this::flush, every, every);
    }

    /** Cerca ShadowControl adesso. */
    public void detect() {
        // The provider is cleared first, so a failed lookup never leaves the previous one in use.
        suite = null;
        try {
            Class<?> type = Class.forName(API);
            RegisteredServiceProvider<?> registration
                    = Bukkit.getServicesManager().getRegistration(type);
            if (registration == null || registration.getProvider() == null) {
                status = "assente";
                return;
            }
            suite = registration.getProvider();
            installed = suite.getClass().getMethod("installed", String.class);
            versionOf = suite.getClass().getMethod("versionOf", String.class);
            status = "ShadowControl";
            // This is logged once per bridge, even when detect() runs again after a plugin is
            // enabled.
            if (!announced) {
                announced = true;
                core.logger().info(
                        "ShadowControl trovato: le segnalazioni di accesso vengono pubblicate per il pannello.");
            }
        } catch (Throwable notThere) {
            suite = null;
            status = "assente";
        }
    }

    public boolean available() {
        return suite != null;
    }

    public String status() {
        return status;
    }

    public boolean installed(String pluginId) {
        if (suite == null) {
            return false;
        }
        // A failed call drops the provider, so later calls return false until detect() finds it
        // again.
        try {
            return Boolean.TRUE.equals(installed.invoke(suite, pluginId));
        } catch (Throwable changed) {
            suite = null;
            return false;
        }
    }

    public String versionOf(String pluginId) {
        if (suite == null) {
            return null;
        }
        try {
            Object value = versionOf.invoke(suite, pluginId);
            // A null from the provider stays null; anything else is turned into its string form.
            return value == null ? null : String.valueOf(value);
        } catch (Throwable changed) {
            suite = null;
            return null;
        }
    }

    /** Registra una segnalazione; chiamabile da qualunque thread e quanto spesso si
     *  vuole — la scrittura su disco e' tutta dall'altra parte. */
    public void report(String kind, String text) {
        if (!core.settings().controlReports() || text == null) {
            return;
        }
        // The newest note goes first. Once there are 201, the oldest is dropped, so the deque
        // never holds more than 200.
        synchronized (notes) {
            notes.addFirst(new Note(System.currentTimeMillis(), kind, text));
            while (notes.size() > 200) {
                notes.removeLast();
            }
        }
        // dirty is set after the note is stored, so the next flush() always finds that note in the
        // deque.
        dirty = true;
    }

    /** Le ultime segnalazioni, piu' nuove per prime. */
    public java.util.List<Note> recent(int limit) {
        synchronized (notes) {
            java.util.List<Note> out = new java.util.ArrayList<>(notes);
            return out.size() <= limit ? out : out.subList(0, limit);
        }
    }

    /** Scrive report.yml — ma solo se c'e' qualcosa di nuovo da dire: un server
     *  fermo non deve scrivere a vuoto. */
    public void flush() {
        if (!dirty) {
            return;
        }
        // dirty is cleared before writing. A report that arrives during the write sets it again,
        // so the next run includes that note.
        dirty = false;
        try {
            // si copia l'elenco sotto il lock: report() vi aggiunge da un altro
            // thread mentre noi scriviamo, e un ArrayDeque non si percorre
            // mentre cambia sotto.
            java.util.List<Note> snapshot;
            synchronized (notes) {
                snapshot = new java.util.ArrayList<>(notes);
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().setHeader(java.util.List.of(
                    "ShadowLogin reports, for the ShadowControl panel.",
                    "",
                    "Refused registrations, repeated attempts, bot waves, proxy configuration",
                    "problems. No password and no secret: only what happened and to whom.",
                    "",
                    "Rewritten in full every time. To turn it off:",
                    "integrations.shadowcontrol.reports: false"));

            yaml.set("updated", System.currentTimeMillis());
            yaml.set("plugin", "ShadowLogin");
            yaml.set("version", core.version());
            // With no account store, the count is written as 0.
            yaml.set("accounts", core.accounts() == null ? 0 : core.accounts().count());

            yaml.set("logins", core.auth().logins());
            yaml.set("registrations", core.auth().registrations());
            yaml.set("failures", core.auth().failures());

            yaml.set("antibot.strict", core.antiBot().strict());
            yaml.set("antibot.refused", core.antiBot().refused());
            yaml.set("premium.status", core.premium().status());
            yaml.set("license", core.license().tier().name());

            // le segnalazioni nere su bianco: data, genere, cio' che e' successo.
            java.util.List<String> lines = new java.util.ArrayList<>(snapshot.size());
            for (Note note : snapshot) {
                // Dates show day/month and time in the server's time zone, with no year.
                lines.add(WHEN.format(java.time.Instant.ofEpochMilli(note.time()))
                        + " [" + note.kind() + "] " + note.text());
            }
            yaml.set("notes", lines);

            yaml.save(new File(core.configs().dataFolder(), "report.yml"));
        } catch (Throwable unwritable) {
            // Write failures go only to the fine log level. dirty is already cleared, so nothing
            // is retried until another report arrives.
            core.logger().fine("Non riesco a scrivere report.yml: " + unwritable);
        }
    }
}
