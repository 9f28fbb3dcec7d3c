package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertSaw;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: start and stop. */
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
            assertTrue(Files.exists(data.resolve("data/accounts.mv.db")));
            assertSaw(harness.register("Alice", "Secret123"), "[Alice]", "Registration complete");
            harness.server().stop();
            assertSaw(harness.server().output(), "ShadowLogin fermato correttamente");
        }
    }
}
