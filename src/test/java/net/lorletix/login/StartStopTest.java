/*
 * Starts the plugin through ServerHarness in a fresh temporary folder and checks what start-up
 * prints and writes, what a stop prints, and how start-up reacts to a database file held by
 * another handle, to metrics being off and to an unreadable config value. Each test builds its own
 * harness, and try-with-resources closes it, stopping the server and the profile service.
 */
package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertSaw;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop. */
class StartStopTest {

    @TempDir
    Path folder;

    @Test
    void startExtractsFilesShowsBannerAndStopCloses() throws Exception {
        try (ServerHarness harness = new ServerHarness(folder)) {
            List<String> start = harness.start();
            assertSaw(start, "Licenza", "GRATUITA");
            assertSaw(start, "Storage", "H2");
            Path data = harness.dataFolder();
            assertTrue(Files.exists(data.resolve("lang/it_IT.yml")));
            assertTrue(Files.exists(data.resolve("lang/en_US.yml")));
            assertTrue(Files.exists(data.resolve("menus/login.yml")));
            // Start-up creates the H2 database file.
            assertTrue(Files.exists(data.resolve("data/accounts.mv.db")));
            // Metrics on: bStats keeps its own settings beside the plugin's folder.
            assertTrue(Files.exists(folder.resolve("plugins/bStats/config.yml")));
            assertSaw(harness.register("Alice", "Secret123"), "[Alice]", "Registration complete");
            // Stopping through the server directly lets its output be read afterwards.
            harness.server().stop();
            assertSaw(harness.server().output(), "ShadowLogin fermato correttamente");
        }
    }

    @Test
    void databaseInUseIsNotSetAside() throws Exception {
        // The first run leaves one registered account and closes, which releases the database.
        try (ServerHarness first = new ServerHarness(folder)) {
            first.start();
            first.register("Alice", "Secret123");
        }
        Path file = folder.resolve("plugins/ShadowLogin/data/accounts.mv.db");
        // A file lock is held through the second start; the 500 ms pool timeout makes the failed
        // open come quickly.
        try (FileChannel held = FileChannel.open(file, StandardOpenOption.WRITE); FileLock lock = held.lock();
             ServerHarness second = new ServerHarness(folder).set("storage.pool.connection-timeout-ms", "500")) {
            assertSaw(second.start(), "[ShadowLogin] SEVERE", "Non si e' potuto aprire il database");
            // A database that cannot be opened because it is in use is not renamed aside as
            // unreadable.
            assertFalse(Files.exists(file.resolveSibling("accounts.unreadable.mv.db")));
        }
        try (ServerHarness third = new ServerHarness(folder)) {
            // Once the lock is released, a third start opens the same file and counts the account
            // from the first run.
            assertSaw(third.start(), "Account    1");
        }
    }

    @Test
    void metricsOffStartsNothing() throws Exception {
        try (ServerHarness harness = new ServerHarness(folder).set("metrics.enabled", "false")) {
            assertSaw(harness.start(), "Storage", "H2");
            assertFalse(Files.exists(folder.resolve("plugins/bStats")));
        }
    }

    @Test
    void unreadableValueIsReportedAtStartAndAfterReload() throws Exception {
        // A non-numeric cost is reported as a warning, not a failed start.
        try (ServerHarness harness = new ServerHarness(folder).set("security.hash.cost", "lots")) {
            String problem = "config.yml: security.hash.cost vale \"lots\"";
            assertSaw(harness.start(), "[ShadowLogin] WARNING", problem);
            List<String> reload = harness.play("shadowlogin reload");
            // The reload checks the config again and reports the same single problem.
            assertSaw(reload, "[console]", "Problemi trovati: 1");
            assertSaw(reload, "[console]", problem);
        }
    }
}
