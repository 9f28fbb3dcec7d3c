package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertNotSaw;
import static net.lorletix.login.ServerHarness.assertSaw;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: the paid parts (MySQL storage, premium auto-login) are refused in the free tier. */
class LicenceGateTest {

    @TempDir
    Path folder;

    @Test
    void freeTierStaysOnH2AndAsksPremiumNamesForAPassword() throws Exception {
        // Without the fallback, a MySQL attempt that fails would stop the plugin: none is made.
        try (ServerHarness harness = new ServerHarness(folder).online()
                .set("storage.mysql.enabled", "true").set("storage.fallback-to-local", "false")) {
            List<String> start = harness.start();
            assertSaw(start, "[ShadowLogin] INFO", "Storage: MySQL fa parte della versione Premium");
            assertSaw(start, "Storage", "H2 file locale");
            assertNotSaw(start, "MySQL non raggiungibile");

            // Notch with his real UUID on an online-mode server: a verified session, yet no auto-login.
            List<String> lines = harness.play("join Notch 127.0.0.1 069a79f4-44e9-4726-a5be-fca90e38aaf5");
            assertSaw(lines, "[ShadowLogin] INFO", "Versione gratuita: Il riconoscimento degli account ufficiali");
            assertSaw(lines, "[Notch]", "Register with /register");
            assertNotSaw(lines, "Logged in automatically");
            assertSaw(harness.play("Notch: /register Secret123 Secret123"), "[Notch]", "Registration complete!");
        }
    }
}
