package net.lorletix.login;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.standin.StandinServer;
import net.lorletix.standin.services.ProfileServer;

/**
 * Starts the stand-in server in-process with the plugin's own classes, as the server would load the
 * jar, and plays action lines against it. Every run gets its own folder, a low bcrypt cost and a
 * loopback profile service (names listed in {@link #PROFILES} are premium).
 */
public final class ServerHarness implements AutoCloseable {

    /** The profiles the loopback profile service knows. */
    public static final String PROFILES = "Notch 069a79f444e94726a5befca90e38aaf5\n";

    private final Path folder;
    private final List<String> settings = new ArrayList<>();
    private final List<String> standins = new ArrayList<>();
    private boolean online;
    private ProfileServer profiles;
    private StandinServer server;

    public ServerHarness(Path folder) {
        this.folder = folder;
        set("security.hash.cost", "4");
    }

    /** A value written into config.yml before the start, by its dotted key. */
    public ServerHarness set(String key, String value) {
        settings.add(key + "=" + value);
        return this;
    }

    /** A built-in stand-in plugin loaded before ShadowLogin. */
    public ServerHarness with(String standin) {
        standins.add(standin);
        return this;
    }

    public ServerHarness online() {
        this.online = true;
        return this;
    }

    /** Writes config.yml, starts the profile service and the server; returns the start-up lines. */
    public List<String> start() throws IOException {
        Path profileFile = folder.resolve("profiles.txt");
        Files.writeString(profileFile, PROFILES);
        profiles = ProfileServer.start(0, profileFile);
        set("premium.api-url", "\"" + profiles.baseUrl() + "\"");

        String config;
        try (InputStream in = ServerHarness.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String setting : settings) {
            int eq = setting.indexOf('=');
            config = edit(config, setting.substring(0, eq), setting.substring(eq + 1));
        }
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), config);

        server = new StandinServer(folder, online);
        standins.forEach(server::withStandin);
        server.addClasspathPlugin(ServerHarness.class.getClassLoader());
        server.start();
        return server.output();
    }

    public Path dataFolder() {
        return folder.resolve("plugins").resolve("ShadowLogin");
    }

    public StandinServer server() {
        return server;
    }

    /** Plays the lines in order and returns everything they printed. */
    public List<String> play(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.play(line));
        }
        return out;
    }

    /** Sets a value in config.yml on disk and reloads it with {@code /shadowlogin reload}. */
    public void reload(String key, String value) throws IOException {
        Path config = dataFolder().resolve("config.yml");
        Files.writeString(config, edit(Files.readString(config, StandardCharsets.UTF_8), key, value));
        assertSaw(play("shadowlogin reload"), "[console]", "Problemi trovati: 0");
    }

    /** Joins and registers a player with the given password. */
    public List<String> register(String name, String password) {
        return play("join " + name, name + ": /register " + password + " " + password);
    }

    /** Fails unless one of the lines contains every one of the parts. */
    public static void assertSaw(List<String> lines, String... parts) {
        for (String line : lines) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return;
            }
        }
        fail("no line with " + List.of(parts) + " in:\n" + String.join("\n", lines));
    }

    /** The first group of the pattern's first match in the lines; fails when none matches. */
    public static String find(List<String> lines, Pattern pattern) {
        for (String line : lines) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        throw new AssertionError("no " + pattern + " in:\n" + String.join("\n", lines));
    }

    /** Fails if a line contains the text. */
    public static void assertNotSaw(List<String> lines, String text) {
        for (String line : lines) {
            assertTrue(!line.contains(text), "unexpected '" + text + "' in: " + line);
        }
    }

    /** Sets key (dotted, nested by two spaces) to value in the YAML text, adding it if missing. */
    static String edit(String yaml, String key, String value) {
        String[] parts = key.split("\\.");
        List<String> lines = new ArrayList<>(List.of(yaml.split("\n", -1)));
        int from = 0;
        int end = lines.size();
        for (int depth = 0; depth < parts.length; depth++) {
            String prefix = "  ".repeat(depth) + parts[depth] + ":";
            int found = -1;
            for (int i = from; i < end; i++) {
                if (lines.get(i).startsWith(prefix)) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                // Missing: the rest of the path is added right under the last section found.
                StringBuilder block = new StringBuilder();
                for (int d = depth; d < parts.length; d++) {
                    block.append("  ".repeat(d)).append(parts[d]).append(':');
                    if (d == parts.length - 1) {
                        block.append(' ').append(value);
                    }
                    lines.add(from, block.toString());
                    block.setLength(0);
                    from++;
                }
                return String.join("\n", lines);
            }
            if (depth == parts.length - 1) {
                lines.set(found, prefix + " " + value);
                return String.join("\n", lines);
            }
            // The section ends at the next line indented as little as its own key.
            String indent = "  ".repeat(depth);
            int next = found + 1;
            while (next < end) {
                String line = lines.get(next);
                if (!line.isBlank() && !line.startsWith(indent + " ") && !line.trim().startsWith("#")) {
                    break;
                }
                next++;
            }
            from = found + 1;
            end = next;
        }
        return String.join("\n", lines);
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
        }
        if (profiles != null) {
            profiles.close();
        }
    }
}
