package net.lorletix.login.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Tiene in vita tutti i file di configurazione del plugin.
 *
 * <p>C'e' un'unica lista {@link #BUNDLED} dei file inclusi nel jar, e i file
 * yml che stanno nelle cartelle {@link #FOLDERS} vengono caricati tutti, anche
 * quelli fuori dall'elenco.
 */
public final class ConfigService {

    /** Cio' che viene estratto dal jar se manca su disco. */
    private static final String[] BUNDLED = {
            "config.yml",
            "lang/it_IT.yml",
            "lang/en_US.yml",
            "menus/login.yml"
    };

    /** Cartelle di cui si caricano tutti i file yml dentro, anche quelli non dell'elenco. */
    private static final String[] FOLDERS = {"lang", "menus"};

    private final Plugin plugin;
    private final File dataFolder;
    /**
     * Ids are paths relative to the data folder, such as "lang/it_IT.yml"; insertion order puts
     * config.yml first when it exists, then the bundled files, then extra folder files.
     */
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();
    private boolean autoUpdate = true;

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    /**
     * Carica tutto. I problemi incontrati non interrompono il caricamento
     * degli altri file: finiscono in {@link #problems()}.
     */
    public void load() {
        problems.clear();
        // Both are cleared so a repeated load starts fresh and no longer lists files gone from
        // disk.
        files.clear();

        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Non si e' potuta creare la cartella del plugin: " + dataFolder);
            // Without the folder nothing else can be written or read, so loading stops here with
            // one problem recorded.
            return;
        }

        for (String bundled : BUNDLED) {
            // Extraction comes first so a fresh install has every bundled file; a freshly
            // extracted config.yml already has all sections, so appending adds nothing to it.
            extractIfMissing(bundled);
        }
        // Prima le sezioni mancanti del config.yml, poi la sua lettura, poi il
        // controllo di versione dei lang e infine il caricamento del resto.
        appendMissingSections();

        // Il config.yml si legge subito: dice se aggiornare i lang.
        File mainFile = new File(dataFolder, "config.yml");
        if (mainFile.exists()) {
            ConfigFile main = new ConfigFile("config.yml", mainFile);
            // Read after the append, so a messages section just added from the jar already counts;
            // a missing key means true.
            autoUpdate = main.getBool("messages.auto-update", true);
            files.put("config.yml", main);
        }

        if (autoUpdate) {
            for (String bundled : BUNDLED) {
                refreshIfOutdated(bundled);
            }
        }

        // I file dell'elenco non ancora caricati, presi per nome.
        for (String bundled : BUNDLED) {
            // config.yml is skipped here if already loaded above, so it is not parsed twice.
            if (!files.containsKey(bundled)) {
                File f = new File(dataFolder, bundled);
                if (f.exists()) {
                    files.put(bundled, new ConfigFile(bundled, f));
                }
            }
        }

        // Le cartelle, con tutto cio' che vi si aggiunga.
        for (String folder : FOLDERS) {
            // Runs after the bundled files, and computeIfAbsent keeps those entries, so
            // lang/it_IT.yml is not loaded a second time.
            loadFolder(new File(dataFolder, folder), folder);
        }
    }

    private void loadFolder(File dir, String prefix) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Subfolders are walked recursively; the id keeps the path, such as
                // "menus/extra/shop.yml".
                loadFolder(child, prefix + "/" + child.getName());
            } else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".yml")) {
                String id = prefix + "/" + child.getName();
                files.computeIfAbsent(id, key -> new ConfigFile(key, child));
            }
        }
    }

    /**
     * Se il file incluso nel jar ha una versione piu' alta di quella su disco,
     * sostituisce il file dell'utente — dopo averlo salvato accanto come
     * {@code .old}, cosi' chi ha personalizzato qualcosa puo' riprendere le proprie
     * righe.
     *
     * <p>Si fa solo per i {@code lang/}: i menu non vengono mai sostituiti,
     * cosi' le modifiche di chi ci ha messo le mani restano.
     */
    private void refreshIfOutdated(String bundled) {
        // menus/ and config.yml are never replaced; only ids under lang/ go on.
        if (!bundled.startsWith("lang/")) {
            return;
        }
        File onDisk = new File(dataFolder, bundled);
        if (!onDisk.exists()) {
            return;
        }

        int inJar = versionOfResource(bundled);
        int inFile = versionOfFile(onDisk);
        // A missing or non-numeric config-version counts as 0, so a jar file at v3 replaces a disk
        // file without the field, while equal versions leave it alone.
        if (inJar <= inFile) {
            return;
        }

        File backup = new File(dataFolder, bundled + ".old");
        try {
            // Files.move fails if the target exists, so an older .old is removed first; each
            // update keeps only the latest backup.
            Files.deleteIfExists(backup.toPath());
            Files.move(onDisk.toPath(), backup.toPath());
        } catch (IOException noBackup) {
            // Senza il backup il file non si tocca.
            problems.add("Non si e' potuta salvare la copia di " + bundled + ": " + noBackup.getMessage());
            return;
        }

        // The disk file has just moved away, so this writes the jar copy in its place.
        extractIfMissing(bundled);
        plugin.getLogger().info("Aggiornato " + bundled + " (v" + inFile + " -> v" + inJar
                + "). Il file precedente e' in " + bundled + ".old");
    }

    /**
     * Aggiunge a {@code config.yml} le sezioni di primo livello che il file
     * nel jar ha e quello su disco no.
     *
     * <p>I blocchi mancanti si incollano in coda, ciascuno coi suoi commenti,
     * sotto un'intestazione che spiega da dove vengono; il resto del file
     * resta intatto fino all'ultimo carattere.
     */
    private void appendMissingSections() {
        File target = new File(dataFolder, "config.yml");
        if (!target.exists()) {
            return;
        }

        String shipped;
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                // No config.yml in the jar means there is nothing to compare, and the file is left
                // alone.
                return;
            }
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            return; // senza poterlo confrontare non tocco niente
        }

        String onDisk;
        try {
            onDisk = Files.readString(target.toPath(), StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            problems.add("Non si e' potuto leggere config.yml per aggiungerci le sezioni nuove: " + unreadable.getMessage());
            return;
        }

        // Le chiavi di primo livello si ricavano dal testo dei due file.
        List<String> present = topLevelKeys(onDisk);
        StringBuilder added = new StringBuilder();
        List<String> addedKeys = new ArrayList<>();

        // Keys are compared by exact name only; nested keys added inside an existing section are
        // not merged.
        for (String key : topLevelKeys(shipped)) {
            if (present.contains(key)) {
                continue;
            }
            String block = sectionOf(shipped, key);
            if (block.isBlank()) {
                continue;
            }
            added.append(block);
            addedKeys.add(key);
        }

        if (addedKeys.isEmpty()) {
            return;
        }

        // Stessi fine riga del file trovato, senza mescolarli.
        String eol = onDisk.contains("\r\n") ? "\r\n" : "\n";
        // Blocks come with '\n' endings and are converted to the file's own, "\r\n" if it contains
        // any.
        String appendix = added.toString().replace("\n", eol);

        StringBuilder result = new StringBuilder(onDisk);
        // Makes the header start on its own line when the file ends without a newline.
        if (!onDisk.endsWith("\n")) {
            result.append(eol);
        }
        result.append(eol)
                .append("# ---------------------------------------------------------------------").append(eol)
                .append("#  Aggiunto automaticamente da una versione piu' recente del plugin.").append(eol)
                .append("#  Niente di quello che avevi scritto e' stato toccato: qui sotto ci sono").append(eol)
                .append("#  solo le sezioni che non c'erano ancora, con i valori predefiniti.").append(eol)
                .append("# ---------------------------------------------------------------------").append(eol)
                .append(eol)
                .append(appendix);

        try {
            Files.writeString(target.toPath(), result.toString(), StandardCharsets.UTF_8);
        } catch (IOException unwritable) {
            problems.add("Non si sono potute aggiungere le sezioni nuove a config.yml: " + unwritable.getMessage());
            return;
        }
        plugin.getLogger().info("config.yml: aggiunte le sezioni nuove " + String.join(", ", addedKeys)
                + ". Quello che avevi scritto e' rimasto dov'era.");
    }

    /**
     * Le chiavi di primo livello: righe che partono in colonna zero, non sono
     * commenti ne' voci di lista e hanno {@code chiave:}.
     */
    static List<String> topLevelKeys(String yaml) {
        List<String> keys = new ArrayList<>();
        for (String line : yaml.split("\r?\n", -1)) {
            if (line.isEmpty() || line.charAt(0) == ' ' || line.charAt(0) == '#' || line.charAt(0) == '\t'
                    || line.startsWith("-")) {
                continue;
            }
            int colon = line.indexOf(':');
            // A line without a colon, or starting with one, is not a key. "db: x" gives "db"; "
            // host: y" never reaches here.
            if (colon <= 0) {
                continue;
            }
            keys.add(line.substring(0, colon).trim());
        }
        return keys;
    }

    /**
     * Il blocco intero di una chiave di primo livello: i commenti che stanno
     * sopra, la riga stessa e tutto cio' che sta dentro. Niente righe vuote
     * agli estremi, e una riga vuota in coda cosi' il blocco non si appiccica
     * al resto.
     *
     * <p>Fino a dove arriva la sezione lo decide il testo sorgente, non un
     * elenco di chiavi.
     */
    static String sectionOf(String yaml, String key) {
        String[] lines = yaml.split("\r?\n", -1);

        int start = -1;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Matches the first line starting with "key:", so the key must begin in column zero.
            if (line.startsWith(key + ":")) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return "";
        }

        // Tiro indietro i commenti e le righe vuote che stanno sopra: i
        // commenti spiegano la chiave e non devono restare indietro.
        int from = start;
        // Example: in "# db", "database:", "  host: x", "", "# next", "other: 1", the block for
        // database is lines 0 to 2: the comment above is pulled in, the blank line and "# next"
        // below are trimmed.
        while (from > 0) {
            String above = lines[from - 1];
            if (!above.isBlank() && !above.trim().startsWith("#")) {
                break;
            }
            from--;
        }
        // Le righe vuote in testa si lasciano fuori.
        while (from < start && lines[from].isBlank()) {
            from++;
        }

        // Il limite della sezione: la prossima riga che riparte in colonna
        // zero, non e' un commento e ha una chiave.
        int to = start + 1;
        while (to < lines.length) {
            String line = lines[to];
            if (!line.isEmpty() && line.charAt(0) != ' ' && line.charAt(0) != '#' && line.charAt(0) != '\t'
                    && line.indexOf(':') > 0) {
                break;
            }
            to++;
        }
        // Niente righe bianche ne' commenti in coda.
        while (to > start + 1 && (lines[to - 1].isBlank() || lines[to - 1].trim().startsWith("#"))) {
            to--;
        }

        StringBuilder out = new StringBuilder();
        for (int i = from; i < to; i++) {
            out.append(lines[i]).append('\n');
        }
        // The extra blank line separates this block from the next one appended.
        out.append('\n');
        return out.toString();
    }

    private int versionOfResource(String bundled) {
        try (InputStream in = plugin.getResource(bundled)) {
            if (in == null) {
                return 0;
            }
            return versionOf(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException unreadable) {
            return 0;
        }
    }

    private int versionOfFile(File file) {
        try {
            return versionOf(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException unreadable) {
            return 0;
        }
    }

    private static int versionOf(String yaml) {
        // Only the first 59 lines are checked one by one; the 60th piece holds the rest of the
        // file and is checked only at its start.
        for (String line : yaml.split("\\r?\\n", 60)) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("config-version:")) {
                continue;
            }
            try {
                return Integer.parseInt(trimmed.substring("config-version:".length()).trim());
            } catch (NumberFormatException notANumber) {
                return 0;
            }
        }
        return 0; // senza il campo la versione vale 0
    }

    private void extractIfMissing(String bundled) {
        File target = new File(dataFolder, bundled);
        // An existing file is never overwritten; refreshIfOutdated moves it away first when it
        // must be replaced.
        if (target.exists()) {
            return;
        }
        // Le sottocartelle come lang/ vanno create prima di scrivere il file.
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Non si e' potuta creare la cartella " + parent);
            return;
        }
        try (InputStream in = plugin.getResource(bundled)) {
            if (in == null) {
                problems.add("Risorsa mancante dentro il jar: " + bundled);
                return;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException ex) {
            problems.add("Non si e' potuto scrivere " + bundled + ": " + ex.getMessage());
        }
    }

    public ConfigFile main() {
        return get("config.yml");
    }

    /** Cerca per id, per esempio {@code config.yml} o {@code lang/it_IT.yml}. */
    public ConfigFile get(String id) {
        return files.get(id);
    }

    public List<ConfigFile> inFolder(String folder) {
        List<ConfigFile> result = new ArrayList<>();
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        for (Map.Entry<String, ConfigFile> entry : files.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    public Map<String, ConfigFile> all() {
        return files;
    }

    /** Ricarica un file solo. */
    public ConfigFile reloadOne(String id) {
        ConfigFile file = files.get(id);
        if (file != null) {
            file.reload();
            return file;
        }
        // File non ancora caricato: se esiste su disco, si aggiunge.
        File onDisk = new File(dataFolder, id);
        // An id that resolves outside the data folder is refused and recorded as a problem.
        if (!inside(onDisk)) {
            problems.add("Percorso rifiutato, e' fuori dalla cartella del plugin: " + id);
            return null;
        }
        if (!onDisk.isFile()) {
            return null;
        }
        ConfigFile created = new ConfigFile(id, onDisk);
        files.put(id, created);
        return created;
    }

    /**
     * Un id con {@code ../..} non deve uscire dalla cartella del plugin.
     */
    private boolean inside(File candidate) {
        try {
            // The trailing separator keeps a sibling folder whose name merely starts with the same
            // text from passing, and also rejects the data folder itself.
            String root = dataFolder.getCanonicalPath() + File.separator;
            return candidate.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The problems of the last load, then those of each file, read now: a value found wrong
     * after the load (by Settings.load, for one) is among them.
     */
    public List<String> problems() {
        List<String> all = new ArrayList<>(problems);
        for (ConfigFile file : files.values()) {
            all.addAll(file.problems());
        }
        return all;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public File folder(String name) {
        File dir = new File(dataFolder, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
