// Stand-in for the outside services: starts the profile and licence stand-ins and points ShadowLogin at them.
package net.lorletix.standin.services;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * Stand-in wiring for the outside services: starts the profile service and licence server
 * stand-ins on fixed loopback ports and points ShadowLogin's {@code config.yml} at them.
 *
 * <p>The console server calls {@link #start(Path)} by reflection when run with {@code --services},
 * before it loads the plugins, and closes the result when it stops.
 */
public final class OutsideServices {

    /** Fixed so that a config.yml written by one run still points at the next one. */
    public static final int PROFILE_PORT = 25590;
    public static final int LICENCE_PORT = 25591;

    /** Where the sample profiles file sits on the classpath. */
    private static final String SAMPLE_PROFILES = "/standin-plugins/profiles.txt";

    private OutsideServices() {
    }

    /**
     * Starts both stand-ins for the server in {@code serverFolder} and sets {@code premium.api-url}
     * and {@code license.server} in {@code plugins/ShadowLogin/config.yml}.
     *
     * @return closes both stand-ins
     */
    public static AutoCloseable start(Path serverFolder) throws IOException {
        Path profiles = serverFolder.resolve("profiles.txt");
        if (Files.notExists(profiles)) {
            try (InputStream sample = OutsideServices.class.getResourceAsStream(SAMPLE_PROFILES)) {
                if (sample == null) throw new IOException("profili di esempio assenti dal classpath: " + SAMPLE_PROFILES);
                Files.createDirectories(serverFolder);
                Files.copy(sample, profiles);
            }
        }

        ProfileServer profileServer = ProfileServer.start(PROFILE_PORT, profiles);
        LicenceServer licenceServer;
        try {
            licenceServer = LicenceServer.start(LICENCE_PORT);
        } catch (IOException busy) {
            profileServer.close();
            throw busy;
        }
        System.out.println("[servizi stand-in] profili su " + profileServer.baseUrl() + " (da " + profiles
            + "), licenze su " + licenceServer.url());

        try {
            pointConfig(serverFolder.resolve("plugins"), profileServer.baseUrl(), licenceServer.url());
        } catch (IOException | RuntimeException unwritable) {
            // The stand-ins stay up; only the plugin is not pointed at them.
            System.err.println("[servizi stand-in] config.yml di ShadowLogin non aggiornato: " + unwritable);
        }

        return () -> {
            licenceServer.close();
            profileServer.close();
        };
    }

    /**
     * Sets the two addresses in {@code plugins/ShadowLogin/config.yml}, taking the file out of the
     * ShadowLogin jar first when the plugin has not written it yet.
     */
    private static void pointConfig(Path plugins, String profileUrl, String licenceUrl) throws IOException {
        Path config = plugins.resolve("ShadowLogin").resolve("config.yml");
        String text;
        if (Files.exists(config)) {
            text = Files.readString(config, StandardCharsets.UTF_8);
        } else {
            text = bundledConfig(plugins);
            if (text == null) {
                System.err.println("[servizi stand-in] nessun jar di ShadowLogin in " + plugins
                    + ": config.yml non aggiornato");
                return;
            }
            Files.createDirectories(config.getParent());
        }
        text = setValue(text, "premium", "api-url", profileUrl);
        text = setValue(text, "license", "server", licenceUrl);
        Files.writeString(config, text, StandardCharsets.UTF_8);
    }

    /** The config.yml inside the jar in {@code plugins} whose plugin.yml names ShadowLogin, or null. */
    private static String bundledConfig(Path plugins) throws IOException {
        if (!Files.isDirectory(plugins)) return null;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(plugins, "*.jar")) {
            for (Path jar : jars) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    ZipEntry descriptor = file.getEntry("plugin.yml");
                    ZipEntry config = file.getEntry("config.yml");
                    if (descriptor == null || config == null) continue;
                    String yml = new String(file.getInputStream(descriptor).readAllBytes(), StandardCharsets.UTF_8);
                    if (!yml.lines().anyMatch(line -> line.matches("name:\\s*['\"]?ShadowLogin['\"]?\\s*"))) continue;
                    return new String(file.getInputStream(config).readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /**
     * Sets {@code key} directly under the top-level {@code section} to {@code value} (double-quoted),
     * changing only that one line and keeping any comment after the value. A missing key is added
     * as the section's first line, a missing section at the end of the text.
     */
    static String setValue(String text, String section, String key, String value) {
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        // Each piece keeps its own line ending, so joining them gives the text back unchanged.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("(?<=\n)")));
        Pattern header = Pattern.compile("^" + Pattern.quote(section) + ":\\s*(#.*)?$");
        Pattern entry = Pattern.compile("^([ \\t]+" + Pattern.quote(key) + ":)"
            + "[ \\t]*(?:\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^']|'')*'|[^#]*?)([ \\t]+#.*)?$");
        String quoted = "\"" + value + "\"";

        int start = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (header.matcher(body(lines.get(i))).matches()) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            String ending = text.isEmpty() || text.endsWith("\n") ? "" : newline;
            return text + ending + section + ":" + newline + "  " + key + ": " + quoted + newline;
        }

        // The block runs to the next line that starts at column 0; only its first-level keys,
        // those at the indent of its first key, are candidates.
        String indent = null;
        for (int i = start + 1; i < lines.size(); i++) {
            String line = body(lines.get(i));
            if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
            if (!Character.isWhitespace(line.charAt(0))) break;
            String own = line.substring(0, line.length() - line.stripLeading().length());
            if (indent == null) indent = own;
            if (!own.equals(indent)) continue;
            Matcher match = entry.matcher(line);
            if (match.matches()) {
                String comment = match.group(2) == null ? "" : match.group(2);
                lines.set(i, match.group(1) + " " + quoted + comment + lines.get(i).substring(line.length()));
                return String.join("", lines);
            }
        }
        String headerLine = lines.get(start);
        String ending = headerLine.endsWith("\n") ? "" : newline;
        lines.set(start, headerLine + ending);
        lines.add(start + 1, (indent == null ? "  " : indent) + key + ": " + quoted + newline);
        return String.join("", lines);
    }

    /** A line without its ending. */
    private static String body(String line) {
        return line.endsWith("\r\n") ? line.substring(0, line.length() - 2)
            : line.endsWith("\n") ? line.substring(0, line.length() - 1) : line;
    }
}
