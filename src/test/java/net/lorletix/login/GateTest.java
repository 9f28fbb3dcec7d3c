package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertNotSaw;
import static net.lorletix.login.ServerHarness.assertSaw;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection gate at pre-login. Refusals are kicks in the console's language (Italian),
 * since the client's language is not known yet.
 */
class GateTest {

    @TempDir
    Path folder;

    @Test
    void gateRefusesBadNamesFloodsProtectedNamesAndForeignUuids() throws Exception {
        try (ServerHarness h = new ServerHarness(folder)) {
            // Accounts keyed by name, so a second UUID for the same name is a mismatch.
            h.set("identity.mode", "NAME").set("antibot.max-connections-per-ip", "1")
                    .set("antibot.join-rate.connections", "500").start();

            assertSaw(h.play("join x!"), "[kick x!]", "non è accettato");
            assertSaw(h.register("Alice", "Secret123"), "[Alice]", "Registration complete");
            // Alice is still online from 127.0.0.1, the only connection allowed per address.
            assertSaw(h.play("join Bob"), "[kick Bob]", "Troppe connessioni");

            // Strict mode by hand: only players with an account get in.
            List<String> strict = h.play("quit Alice", "shadowlogin antibot on", "join Carol 10.0.0.2", "join Alice");
            assertSaw(strict, "[console]", "Modalità stretta accesa");
            assertSaw(strict, "[kick Carol]", "ondata di connessioni");
            assertSaw(strict, "[Alice]", "Session resumed");
            assertSaw(h.play("shadowlogin antibot off", "join Carol 10.0.0.2"), "[Carol]", "Register with");

            // An official name, unregistered, without a verified official session.
            assertSaw(h.play("join Notch 10.0.0.3"), "[kick Notch]", "appartiene a un account ufficiale");

            // The same name with another UUID: refused, then asked the password, then let in.
            String other = UUID.randomUUID().toString();
            List<String> denied = h.play("quit Alice", "join Alice 127.0.0.1 " + other);
            assertSaw(denied, "[kick Alice]", "identificativo non corrisponde");
            assertSaw(denied, "[ShadowLogin] WARNING", "Alice", other);

            h.reload("identity.on-uuid-mismatch", "ASK_PASSWORD");
            List<String> asked = h.play("join Alice 127.0.0.1 " + other, "Alice: /login Secret123");
            assertNotSaw(asked, "Session resumed");
            assertSaw(asked, "[Alice]", "Log in with /login");
            assertSaw(asked, "[Alice]", "Logged in. Have fun!");

            h.reload("identity.on-uuid-mismatch", "ALLOW");
            List<String> allowed = h.play("quit Alice", "join Alice 127.0.0.1 " + other, "shadowlogin info Alice");
            assertSaw(allowed, "[Alice]", "Session resumed");
            assertSaw(allowed, "[console]", "UUID: " + other);

            // A join wave: the third connection inside the window turns strict mode on by itself.
            h.reload("antibot.join-rate.connections", "3");
            List<String> wave = h.play("join Wave1 10.0.1.1", "join Wave2 10.0.1.2", "join Wave3 10.0.1.3");
            assertSaw(wave, "[Wave2]", "Register with");
            assertSaw(wave, "[ShadowLogin] WARNING", "modalita' stretta accesa");
            assertSaw(wave, "[kick Wave3]", "ondata di connessioni");
        }
    }
}
