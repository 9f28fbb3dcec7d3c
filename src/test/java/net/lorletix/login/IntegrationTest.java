/*
 * Starts a simulated server alongside other plugins in two scenarios. When another login plugin is
 * present, startup must report the conflict and login switched off. /login is then an unknown
 * command, while the admin command still exports an empty account CSV. When the suite plugins are
 * present, startup must report each integration, and a login must trigger the spawn teleport and a
 * permission recalculation. A later login restores the last position, and a registration refused
 * by the per-address cap must appear in report.yml once the server stops.
 */
package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertNotSaw;
import static net.lorletix.login.ServerHarness.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Another login plugin installed, and the suite plugins. */
class IntegrationTest {

    /**
     * Each test gets an empty folder of its own, so accounts, exports and reports never carry over
     * between the two scenarios.
     */
    @TempDir
    Path folder;

    @Test
    void anotherLoginPluginLeavesOnlyTheAdminCommand() throws Exception {
        try (ServerHarness harness = new ServerHarness(folder).with("SimpleAuth")) {
            List<String> start = harness.start();
            assertSaw(start, "[ShadowLogin] SEVERE", "Trovato un altro plugin di accesso");
            assertSaw(start, "[ShadowLogin] SEVERE", "- SimpleAuth 1.0.0-standin");
            assertSaw(start, "Accesso", "SPENTO");
            // Only the admin command was registered, so no login command is said to be renamed.
            harness.play("wait 2");
            assertNotSaw(harness.server().output(), "registrati con il nome completo");

            List<String> lines = harness.play("join Alice", "Alice: /login Secret123");
            assertNotSaw(lines, "Welcome");
            assertNotSaw(lines, "[teleport Alice]");
            assertSaw(lines, "[Alice] Unknown or incomplete command");

            // The export lands in the export directory under the plugin's data folder, which the
            // next lines read back.
            assertSaw(harness.play("shadowlogin export"), "[console]", "Esportati 0 account in export/account-");
            File[] written = harness.dataFolder().resolve("export").toFile().listFiles();
            // listFiles gives null if the directory was never created; otherwise exactly one
            // export file must be there.
            assertEquals(1, written.length);
            // With no accounts, the file must begin with the CSV header.
            assertTrue(Files.readString(written[0].toPath()).startsWith("key,uuid,name,password_hash"));
        }
    }

    @Test
    void suitePluginsGetSpawnPermissionsAndReport() throws Exception {
        try (ServerHarness harness = new ServerHarness(folder).with("ShadowBasics").with("ShadowPermissions")
                .with("ShadowControl").set("antibot.max-registrations-per-ip", "1")) {
            List<String> start = harness.start();
            assertSaw(start, "Suite", "Basics=spawn dopo l'accesso", "Permessi=ricalcolo dopo l'accesso",
                    "Control=ShadowControl");

            List<String> lines = harness.register("Alice", "Secret123");
            assertSaw(lines, "[teleport Alice] world 100.5 70 100.5");
            assertSaw(lines, "[ShadowPermissions] INFO permessi ricalcolati per Alice");
            // Not the first login: permissions again, and she is given back where she left.
            lines = harness.play("move Alice 90 70 90", "quit Alice", "join Alice 10.0.0.3", "Alice: /login Secret123");
            assertSaw(lines, "[ShadowPermissions] INFO permessi ricalcolati per Alice");
            // Matching only "world 90" checks that the teleport goes to the x coordinate she moved
            // to, not to spawn.
            assertSaw(lines, "[teleport Alice] world 90");
            assertNotSaw(lines, "100.5 70 100.5");

            assertSaw(harness.register("Bob", "Secret456"), "[Bob]", "Too many accounts have already been registered");
            // The server is stopped before report.yml is read; the test expects the report file to
            // be present after the stop.
            harness.server().stop();
            String report = Files.readString(harness.dataFolder().resolve("report.yml"));
            assertTrue(report.contains("[registrations] Registration refused for Bob"), report);
        }
    }
}
