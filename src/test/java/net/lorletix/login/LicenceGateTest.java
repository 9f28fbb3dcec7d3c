package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertNotSaw;
import static net.lorletix.login.ServerHarness.assertSaw;
import static net.lorletix.login.ServerHarness.find;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.lorletix.login.license.Limits;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The paid parts (MySQL storage, premium auto-login, accounts past the cap) are refused in the free tier. */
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

            // The free tier's account cap: fill it by import, then one more registration is refused.
            StringBuilder csv = new StringBuilder("key,uuid,name,password_hash\n");
            String hash = "$2a$04$" + "a".repeat(53);
            for (int i = 1; i < Limits.FREE.maxAccounts(); i++) {
                csv.append(",,User").append(i).append(',').append(hash).append('\n');
            }
            Files.createDirectories(harness.dataFolder().resolve("export"));
            Files.writeString(harness.dataFolder().resolve("export/fill.csv"), csv);
            Pattern confirm = Pattern.compile("\\{run:/(shadowlogin confirm \\w+)}");
            harness.play(find(harness.play("shadowlogin import fill.csv"), confirm));
            assertSaw(harness.play("join Late 10.0.0.9", "Late: /register Secret123 Secret123"),
                    "[Late]", "maximum of " + Limits.FREE.maxAccounts() + " accounts");
        }
    }
}
