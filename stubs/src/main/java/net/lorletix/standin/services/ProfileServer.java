// Stand-in for the Mojang profile service (premium.api-url), on loopback.
package net.lorletix.standin.services;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Mojang profile service ({@code premium.api-url}): a loopback HTTP endpoint that
 * answers {@code GET <base path><name>} from a small profiles file instead of asking Mojang.
 *
 * <p>The file holds one {@code name uuid} pair per line; blank lines and lines starting with
 * {@code #} are skipped. A listed name (matched ignoring case) gets 200 with
 * {@code {"id":"<uuid without dashes>","name":"<name as in the file>"}}, any other name gets 204,
 * which is what {@code PremiumService} reads as "no such account". The file is read again on every
 * request, so it can be edited while the server runs.
 */
public final class ProfileServer implements AutoCloseable {

    /** Path prefix the name is appended to, as on the real service. */
    private static final String BASE_PATH = "/users/profiles/minecraft/";

    private final HttpServer http;
    private final Path profiles;

    private ProfileServer(HttpServer http, Path profiles) {
        this.http = http;
        this.profiles = profiles;
    }

    /**
     * Starts the endpoint on 127.0.0.1.
     *
     * @param port         the port to listen on, 0 for any free port
     * @param profilesFile the {@code name uuid} file to answer from
     */
    public static ProfileServer start(int port, Path profilesFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ProfileServer server = new ProfileServer(http, profilesFile);
        http.createContext(BASE_PATH, server::handle);
        http.start();
        return server;
    }

    /** The value for {@code premium.api-url}: the name is appended to it directly. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE_PATH;
    }

    /** Stops listening at once. */
    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String name = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            String[] profile;
            try {
                profile = find(name);
            } catch (IOException unreadable) {
                // A missing or unreadable profiles file is a failed lookup, not "no such name".
                System.err.println("[profili stand-in] non riesco a leggere " + profiles + ": " + unreadable);
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            if (profile == null) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            byte[] body = ("{\"id\":\"" + profile[1].replace("-", "") + "\",\"name\":\"" + profile[0] + "\"}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The {@code {name, uuid}} pair listed for this name, ignoring case, or null. */
    private String[] find(String name) throws IOException {
        List<String> lines = Files.readAllLines(profiles, StandardCharsets.UTF_8);
        String wanted = name.toLowerCase(Locale.ROOT);
        for (String line : lines) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            String[] parts = trimmed.split("\\s+");
            if (parts.length >= 2 && parts[0].toLowerCase(Locale.ROOT).equals(wanted)) {
                return new String[] {parts[0], parts[1]};
            }
        }
        return null;
    }
}
