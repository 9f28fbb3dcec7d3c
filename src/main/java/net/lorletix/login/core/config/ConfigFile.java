package net.lorletix.login.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.login.core.text.TimeUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * One YAML file of the data folder, read with dotted keys such as {@code security.hash.cost}.
 *
 * <p>A missing value gives the caller's default without a word. A value that is present but
 * cannot be read, or lies outside the allowed range, is recorded in {@link #problems()} and
 * replaced by the default (or by the nearest bound). A file that does not parse is a problem as
 * well, and reads as empty.
 */
public final class ConfigFile {

    private final String id;
    private final File file;
    /** The parsed tree; replaced as a whole by {@link #reload()}, so readers never see it half built. */
    private volatile Map<?, ?> root = Map.of();
    /** Insertion order keeps the problems in the order they were found; a set drops repeats. */
    private final Set<String> problems = new LinkedHashSet<>();

    /**
     * Reads the file at once.
     *
     * @param id   path relative to the data folder, such as {@code lang/it_IT.yml}
     * @param file the file on disk
     */
    public ConfigFile(String id, File file) {
        this.id = id;
        this.file = file;
        reload();
    }

    /** The path relative to the data folder, such as {@code config.yml} or {@code lang/en_US.yml}. */
    public String id() {
        return id;
    }

    /** Reads the file again from disk; the problems found before are forgotten. */
    public void reload() {
        synchronized (problems) {
            problems.clear();
        }
        String text;
        try {
            text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            addProblem(id + ": il file non si legge (" + unreadable.getMessage() + "); uso i valori predefiniti.");
            root = Map.of();
            return;
        }
        try {
            Object loaded = yaml().load(text);
            if (loaded == null) {
                // An empty file, or one holding only comments: every value keeps its default.
                root = Map.of();
            } else if (loaded instanceof Map<?, ?> map) {
                root = map;
            } else {
                addProblem(id + ": il file non e' fatto di chiavi e valori; uso i valori predefiniti.");
                root = Map.of();
            }
        } catch (RuntimeException broken) {
            // SnakeYAML reports syntax errors with the line and column, which the owner needs.
            addProblem(id + ": il file non e' YAML valido, uso i valori predefiniti. "
                    + String.valueOf(broken.getMessage()).replaceAll("\\s+", " ").trim());
            root = Map.of();
        }
    }

    /**
     * A parser that reads every plain scalar as text (only {@code null}, {@code ~} and empty
     * values read as missing). SnakeYAML would otherwise turn {@code yes}, {@code no},
     * {@code on} and {@code off} into booleans, so {@code mode: OFF} or a lang key
     * {@code yes:} would lose their text; the getters below do the typing instead.
     */
    private static Yaml yaml() {
        LoaderOptions options = new LoaderOptions();
        Resolver textOnly = new Resolver() {
            @Override
            protected void addImplicitResolvers() {
                addImplicitResolver(Tag.MERGE, MERGE, "<", 10);
                addImplicitResolver(Tag.NULL, NULL, "~nN\0", 10);
                addImplicitResolver(Tag.NULL, EMPTY, null, 10);
            }
        };
        DumperOptions dumper = new DumperOptions();
        return new Yaml(new SafeConstructor(options), new Representer(dumper), dumper, options, textOnly);
    }

    /**
     * Text value. A list reads as its lines joined by line breaks, which lang files use for
     * messages of several lines.
     */
    public String getString(String key, String def) {
        Object value = lookup(key);
        if (value == null) {
            return def;
        }
        if (value instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            for (Object item : list) {
                lines.add(item == null ? "" : String.valueOf(item));
            }
            return String.join("\n", lines);
        }
        if (value instanceof Map<?, ?>) {
            return wrong(key, value, "un testo", def);
        }
        return String.valueOf(value);
    }

    /** Yes/no value: {@code true}, {@code false}, {@code yes}, {@code no}, {@code on}, {@code off}. */
    public boolean getBool(String key, boolean def) {
        String text = scalar(key);
        if (text == null) {
            return def;
        }
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on" -> true;
            case "false", "no", "off" -> false;
            default -> wrong(key, text, "true oppure false", def);
        };
    }

    /** Whole number with no bounds. */
    public int getInt(String key, int def) {
        return getInt(key, def, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** Whole number between {@code min} and {@code max}; a value outside gives the nearest bound. */
    public int getInt(String key, int def, int min, int max) {
        String text = scalar(key);
        if (text == null) {
            return def;
        }
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException notNumber) {
            return wrong(key, text, "un numero intero", def);
        }
        if (value < min || value > max) {
            int bound = value < min ? min : max;
            addProblem(id + ": " + key + " vale " + value + ", fuori dall'intervallo " + min + "-" + max
                    + "; uso " + bound + ".");
            return bound;
        }
        return value;
    }

    /** Whole number, for values that may exceed an int. */
    public long getLong(String key, long def) {
        String text = scalar(key);
        if (text == null) {
            return def;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notNumber) {
            return wrong(key, text, "un numero intero", def);
        }
    }

    /** Decimal number. */
    public double getDouble(String key, double def) {
        String text = scalar(key);
        if (text == null) {
            return def;
        }
        try {
            double value = Double.parseDouble(text);
            // "NaN" and "Infinity" parse, but no setting can use them.
            if (Double.isFinite(value)) {
                return value;
            }
        } catch (NumberFormatException notNumber) {
            // Reported below, like the non-finite values.
        }
        return wrong(key, text, "un numero", def);
    }

    /**
     * Duration in milliseconds, written as {@code 90} (seconds), {@code 500ms}, {@code 5m},
     * {@code 1h30m} and so on, read through {@link TimeUtil#parse(String)}.
     */
    public long getMillis(String key, long def) {
        String text = scalar(key);
        if (text == null) {
            return def;
        }
        Duration duration = TimeUtil.parse(text);
        // TimeUtil reads "-5" as a bare number; no wait or validity can be negative.
        if (duration == null || duration.isNegative()) {
            return wrong(key, text, "una durata come 90, 30s, 5m o 1h30m", def);
        }
        return duration.toMillis();
    }

    /** One of the constants of {@code type}, ignoring case; a dash stands for an underscore. */
    public <E extends Enum<E>> E getEnum(String key, Class<E> type, E def) {
        String text = scalar(key);
        if (text == null) {
            return def;
        }
        String wanted = text.toUpperCase(Locale.ROOT).replace('-', '_');
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(wanted)) {
                return constant;
            }
        }
        return wrong(key, text, "uno tra " + Arrays.toString(type.getEnumConstants()), def);
    }

    /** List of texts; missing gives an empty list, a single text gives a list of one. */
    public List<String> getStringList(String key) {
        Object value = lookup(key);
        List<String> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?>) {
                    addProblem(id + ": " + key + " contiene una sezione dove serve un testo; la salto.");
                } else if (item != null) {
                    result.add(String.valueOf(item));
                }
            }
            return result;
        }
        if (value instanceof Map<?, ?>) {
            return wrong(key, value, "una lista di testi", result);
        }
        result.add(String.valueOf(value));
        return result;
    }

    /**
     * Records that {@code key} holds {@code value} where {@code expected} was needed. For checks
     * the getters cannot make alone, such as two values that contradict each other.
     */
    public void report(String key, Object value, String expected) {
        addProblem(id + ": " + key + " vale \"" + value + "\", ma serve " + expected + ".");
    }

    /** What was wrong in this file, in Italian, each naming file, key, value and expectation. */
    public List<String> problems() {
        synchronized (problems) {
            return List.copyOf(problems);
        }
    }

    // ------------------------------------------------------------------ internals

    /** The scalar at {@code key} as trimmed text, or null when missing or not a single value. */
    private String scalar(String key) {
        Object value = lookup(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Map<?, ?> || value instanceof List<?>) {
            addProblem(id + ": " + key + " e' " + (value instanceof Map<?, ?> ? "una sezione" : "una lista")
                    + ", ma serve un valore singolo; uso il valore predefinito.");
            return null;
        }
        String text = String.valueOf(value).trim();
        // A blank value counts as missing, as an empty "key:" does.
        return text.isEmpty() ? null : text;
    }

    /**
     * Walks the dotted path. The parser keeps keys as text, so {@code digits.1} finds a key
     * written {@code 1:}.
     */
    private Object lookup(String key) {
        Object node = root;
        for (String part : key.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }

    private <T> T wrong(String key, Object value, String expected, T def) {
        Object shown = value instanceof Map<?, ?> ? "(una sezione)" : value;
        // Lang files ask for texts with no default: there the value is simply left out.
        addProblem(id + ": " + key + " vale \"" + shown + "\", ma serve " + expected
                + (def == null ? "; lo ignoro." : "; uso " + def + "."));
        return def;
    }

    private void addProblem(String problem) {
        synchronized (problems) {
            problems.add(problem);
        }
    }
}
