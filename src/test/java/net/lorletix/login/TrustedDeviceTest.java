package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertNotSaw;
import static net.lorletix.login.ServerHarness.assertSaw;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A remembered device signs the player in by its cookie on the next join. */
class TrustedDeviceTest {

    @TempDir
    Path folder;

    @Test
    void rememberedDeviceSignsInUntilForgotten() throws Exception {
        try (ServerHarness h = new ServerHarness(folder)) {
            // Without sessions, only the device can spare the password on a rejoin.
            h.set("session.enabled", "false").start();
            h.register("Alice", "Secret123");

            List<String> remember = h.play("Alice: /rememberme", "Alice: /rememberme status");
            assertSaw(remember, "[Alice]", "This device will be remembered for 30 days");
            assertSaw(remember, "[Alice]", "Remembered devices: 1/3");
            assertSaw(remember, "[Alice]", "This device is remembered");

            assertSaw(h.play("quit Alice", "join Alice"), "[Alice]", "Logged in automatically from a remembered device.");
            // The cookie is used once and replaced, so it works again on the following join.
            assertSaw(h.play("quit Alice", "join Alice"), "[Alice]", "Logged in automatically from a remembered device.");

            assertSaw(h.play("Alice: /rememberme forget"), "[Alice]", "Devices forgotten: 1");
            List<String> forgotten = h.play("quit Alice", "join Alice");
            assertNotSaw(forgotten, "remembered device");
            assertSaw(forgotten, "[Alice]", "Log in with /login");
        }
    }
}
