/*
 * Checks the bundled language files against the source code. Every .java file under src/main/java
 * has its comments blanked out. Each call that takes a message key then has its key argument cut
 * out, and string literals in it that look like dotted keys are collected with the names of the
 * files using them. Each language YAML is read with a resolver that keeps plain scalars as text
 * and is flattened into dotted leaf keys. Every collected key must map to a string or a list in
 * each language, and all languages must have exactly the key set of the first one.
 */
package net.lorletix.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * The bundled languages hold every message key the code sends, and the same keys in each.
 */
final class BundledResourcesTest {

    /**
     * The first entry is the reference that languagesHaveTheSameKeys compares the others against;
     * a language added here is checked by both tests.
     */
    private static final List<String> LANGUAGES = List.of("lang/it_IT.yml", "lang/en_US.yml");

    /**
     * The calls that take a message key, each with the position of the key among its arguments.
     * Only that argument is read, so placeholder values such as a permission node are not taken
     * for keys.
     */
    private static final Map<Pattern, Integer> KEY_CALLS = Map.ofEntries(
            Map.entry(call("\\bmessages(?:\\(\\))?\\s*\\.\\s*(?:send|text|render|rawOrNull)"), 1),
            Map.entry(call("\\bmessages(?:\\(\\))?\\s*\\.\\s*renderDefault"), 0),
            // MessageService's own lookups of the time words.
            Map.entry(call("\\bunit"), 1),
            Map.entry(call("\\bDecision\\s*\\.\\s*(?:deny|no)"), 0),
            Map.entry(call("\\bfail"), 0),
            Map.entry(call("\\bnew\\s+(?:ShadowCommand\\s*\\.\\s*)?CommandFailure"), 0),
            Map.entry(call("\\bmsg"), 0),
            Map.entry(call("\\bkick"), 1),
            Map.entry(call("\\bbutton"), 1),
            Map.entry(call("\\bask"), 1),
            Map.entry(call("\\blicense\\(\\)\\s*\\.\\s*require"), 1));

    /** A whole string literal that reads as a dotted key, such as {@code "login.wrong-password"}. */
    private static final Pattern KEY = Pattern.compile(
            "\"([a-z0-9]+(?:-[a-z0-9]+)*(?:\\.[a-z0-9]+(?:-[a-z0-9]+)*)+)\"");

    /**
     * The pattern ends at the opening parenthesis, so Matcher.end() is the index just inside the
     * call, where arguments starts reading; "\\bfail" thus matches "fail (" but not "failure(".
     */
    private static Pattern call(String name) {
        return Pattern.compile(name + "\\s*\\(");
    }

    @Test
    void everySentKeyIsInEveryLanguage() throws IOException {
        // Each key maps to the sorted names of the files that use it, which the failure message
        // lists after the key.
        Map<String, Set<String>> used = keysInSources();
        // A scanner that finds nearly nothing is looking in the wrong place.
        assertTrue(used.size() > 100, "solo " + used.size() + " chiavi trovate nei sorgenti");

        // Gaps are gathered across all languages before failing, so one run reports every missing
        // key at once.
        List<String> missing = new ArrayList<>();
        for (String language : LANGUAGES) {
            Map<String, Object> texts = load(language);
            used.forEach((key, where) -> {
                // A key that is absent gives null, and null matches neither instanceof test. A key
                // naming a whole section also fails, because flatten stores only leaves and never
                // the section itself.
                if (!(texts.get(key) instanceof String) && !(texts.get(key) instanceof List<?>)) {
                    missing.add(language + ": " + key + " (" + String.join(", ", where) + ")");
                }
            });
        }
        if (!missing.isEmpty()) {
            fail("Chiavi usate dal codice e mancanti:\n  " + String.join("\n  ", missing));
        }
    }

    @Test
    void languagesHaveTheSameKeys() throws IOException {
        Set<String> first = load(LANGUAGES.get(0)).keySet();
        // subList(1, size) skips the reference language; with a single language the loop does not
        // run.
        for (String language : LANGUAGES.subList(1, LANGUAGES.size())) {
            Set<String> other = load(language).keySet();
            // The differences are taken in both directions and kept in TreeSets, so each failure
            // message lists the stray keys in sorted order.
            Set<String> onlyFirst = new TreeSet<>(first);
            onlyFirst.removeAll(other);
            Set<String> onlyOther = new TreeSet<>(other);
            onlyOther.removeAll(first);
            assertEquals(Set.of(), onlyFirst, "in " + LANGUAGES.get(0) + " ma non in " + language);
            assertEquals(Set.of(), onlyOther, "in " + language + " ma non in " + LANGUAGES.get(0));
        }
    }

    // ------------------------------------------------------------------ sources

    private static Map<String, Set<String>> keysInSources() throws IOException {
        // Maven runs the test from plugin/, the sources stay in ../src.
        Path root = Path.of("..", "src", "main", "java");
        // If ../src/main/java does not exist, the test is running from the project root, where the
        // sources are at src/main/java.
        if (!Files.isDirectory(root)) {
            root = Path.of("src", "main", "java");
        }
        assertTrue(Files.isDirectory(root), "sorgenti non trovati: " + root.toAbsolutePath());

        Map<String, Set<String>> keys = new TreeMap<>();
        List<Path> files;
        // The walk stream holds open directory handles, so it is closed by try-with-resources
        // after toList has collected the paths.
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(path -> path.toString().endsWith(".java")).toList();
        }
        for (Path file : files) {
            // Keys that appear only in comments or Javadoc examples are not counted as used.
            String code = withoutComments(Files.readString(file, StandardCharsets.UTF_8));
            for (Map.Entry<Pattern, Integer> entry : KEY_CALLS.entrySet()) {
                Matcher opener = entry.getKey().matcher(code);
                // Every pattern is searched on its own over the whole file. A call matched by two
                // patterns only adds the same key again, and the TreeSet collapses that.
                while (opener.find()) {
                    List<String> args = arguments(code, opener.end());
                    // A call with too few arguments for the key position is skipped. For example,
                    // send(player, "a.b") has two arguments, so index 1 exists and is read.
                    if (entry.getValue() >= args.size()) {
                        continue;
                    }
                    // A ternary in that argument names a key on each branch.
                    Matcher key = KEY.matcher(args.get(entry.getValue()));
                    // KEY requires at least one dot, so a plain literal such as "hello" in the
                    // same argument is not taken for a key.
                    while (key.find()) {
                        // Only the file name is kept, not its path, so same-named files in
                        // different packages share one entry.
                        keys.computeIfAbsent(key.group(1), k -> new TreeSet<>()).add(file.getFileName().toString());
                    }
                }
            }
        }
        return keys;
    }

    /** The code with comments blanked out, string and char literals kept. */
    private static String withoutComments(String code) {
        StringBuilder out = new StringBuilder(code.length());
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            // A line comment is dropped up to, but not including, its newline, so the text keeps
            // its line breaks.
            if (c == '/' && i + 1 < code.length() && code.charAt(i + 1) == '/') {
                while (i < code.length() && code.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < code.length() && code.charAt(i + 1) == '*') {
                int end = code.indexOf("*/", i + 2);
                i = end < 0 ? code.length() : end + 2;
                out.append(' ');
            } else if (c == '"' || c == '\'') {
                int end = literalEnd(code, i);
                out.append(code, i, end);
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Index just after the string or char literal opening at {@code start}; text blocks included. */
    private static int literalEnd(String code, int start) {
        char quote = code.charAt(start);
        // The text-block check comes first; otherwise """ would be read as an empty string
        // followed by a new quote.
        if (quote == '"' && code.startsWith("\"\"\"", start)) {
            int end = code.indexOf("\"\"\"", start + 3);
            return end < 0 ? code.length() : end + 3;
        }
        int i = start + 1;
        while (i < code.length() && code.charAt(i) != quote) {
            // A backslash skips the character after it, so the escaped quote in "a\"b" does not
            // end the literal.
            i += code.charAt(i) == '\\' ? 2 : 1;
        }
        // After a trailing backslash at the very end, i can reach length + 1, and min keeps the
        // returned index within the text.
        return Math.min(code.length(), i + 1);
    }

    /** The top-level arguments of the call whose parenthesis opens just before {@code from}. */
    private static List<String> arguments(String code, int from) {
        List<String> args = new ArrayList<>();
        // One counter covers all three bracket kinds together, which is enough to tell the call's
        // own commas from nested ones.
        int depth = 0;
        int start = from;
        int i = from;
        while (i < code.length()) {
            char c = code.charAt(i);
            // Literals are jumped over, so a comma or parenthesis inside a string neither splits
            // nor closes an argument.
            if (c == '"' || c == '\'') {
                i = literalEnd(code, i);
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                // A closing bracket at depth 0 is the call's own parenthesis and ends the last
                // argument; an empty call f() yields one empty argument.
                if (depth == 0) {
                    args.add(code.substring(start, i));
                    break;
                }
                depth--;
            } else if (c == ',' && depth == 0) {
                // Only commas at depth 0 separate arguments. send(p, "a.b", Map.of("x", 1)) gives
                // three arguments, because the comma inside Map.of is at depth 1.
                args.add(code.substring(start, i));
                start = i + 1;
            }
            i++;
        }
        // If the call never closes, only the arguments ended by a comma are returned and the
        // unfinished last one is dropped.
        return args;
    }

    // ------------------------------------------------------------------ languages

    /** The leaves of a bundled language by dotted key: texts, and lists for texts of several lines. */
    private static Map<String, Object> load(String resource) throws IOException {
        try (InputStream in = BundledResourcesTest.class.getClassLoader().getResourceAsStream(resource)) {
            // getResourceAsStream gives null for a missing resource, and the assertion reports
            // that resource by name instead of failing on a NullPointerException.
            assertNotNull(in, "manca la risorsa " + resource);
            Object root = textOnlyYaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // An empty document loads as null, and a top-level list or scalar is not a Map; both
            // fail here.
            assertTrue(root instanceof Map<?, ?>, resource + " non e' fatto di chiavi e valori");
            Map<String, Object> leaves = new TreeMap<>();
            flatten("", root, leaves);
            return leaves;
        }
    }

    private static void flatten(String prefix, Object node, Map<String, Object> out) {
        if (node instanceof Map<?, ?> map) {
            // Nested maps are joined with dots, so {login: {wrong-password: text}} gives the key
            // "login.wrong-password"; keys at the top level get no prefix.
            map.forEach((key, value) -> flatten(prefix.isEmpty() ? String.valueOf(key) : prefix + "." + key, value, out));
        } else {
            // Anything that is not a map is a leaf, including lists and nulls; the first test then
            // accepts only strings and lists.
            out.put(prefix, node);
        }
    }

    /** Reads plain scalars as text, as the plugin's ConfigFile does, so {@code no:} stays a key. */
    private static Yaml textOnlyYaml() {
        LoaderOptions options = new LoaderOptions();
        // Registering only the null resolver means booleans, numbers and timestamps are never
        // resolved, so plain scalars such as no, yes or on stay strings.
        Resolver textOnly = new Resolver() {
            @Override
            protected void addImplicitResolvers() {
                // Only the empty plain scalar becomes null; every other plain scalar keeps the
                // string tag.
                addImplicitResolver(Tag.NULL, EMPTY, null, 10);
            }
        };
        DumperOptions dumper = new DumperOptions();
        // SafeConstructor builds only standard Java types from the document.
        return new Yaml(new SafeConstructor(options), new Representer(dumper), dumper, options, textOnly);
    }
}
