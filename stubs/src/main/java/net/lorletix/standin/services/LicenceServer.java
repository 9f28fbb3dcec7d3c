// Stand-in for the licence server (license.server), on loopback: it refuses every claim.
package net.lorletix.standin.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the licence server ({@code license.server}): a loopback HTTP endpoint that refuses
 * every claim.
 *
 * <p>The client sends {@code POST <license.server>/claim} with {@code {"code":"...","fingerprint":"..."}};
 * this stand-in always answers 403 with {@code {"error":"<reason in Italian>"}}. It never makes a
 * key, so every run here stays in the free tier.
 */
public final class LicenceServer implements AutoCloseable {

    /** The refusal body; the reason is shown to whoever ran the claim. */
    private static final byte[] REFUSAL =
        "{\"error\":\"Codice di acquisto non riconosciuto.\"}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer http;

    private LicenceServer(HttpServer http) {
        this.http = http;
    }

    /**
     * Starts the endpoint on 127.0.0.1.
     *
     * @param port the port to listen on, 0 for any free port
     */
    public static LicenceServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/claim", LicenceServer::handle);
        http.start();
        return new LicenceServer(http);
    }

    /** The value for {@code license.server}, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Stops listening at once. */
    @Override
    public void close() {
        http.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // The context also matches longer paths such as /claimx; only /claim itself exists.
            if (!"/claim".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // The body (purchase code and fingerprint) is read to the end and not kept.
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            System.out.println("[licenza stand-in] richiesta di attivazione rifiutata");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REFUSAL);
            }
        }
    }
}
