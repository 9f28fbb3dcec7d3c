package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertSaw;
import static net.lorletix.login.ServerHarness.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.lorletix.login.auth.Account;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Recovery by a staff code and by the answer to a security question. */
class RecoveryTest {

    /** Eight characters from the alphabet without I, L, O, 0 and 1, a dash after the fourth. */
    private static final Pattern CODE =
            Pattern.compile("Codice di recupero per Alice: ([A-HJKMNP-Z2-9]{4}-[A-HJKMNP-Z2-9]{4})\\.");

    @TempDir
    Path folder;

    @Test
    void staffCodeAndQuestionSetANewPassword() throws Exception {
        // No wait after a wrong attempt, so the steps can follow each other.
        try (ServerHarness harness = new ServerHarness(folder).set("security.attempts.backoff-base", "0")) {
            harness.start();
            harness.register("Alice", "Secret123");
            harness.play("quit Alice");
            String code = find(harness.play("shadowlogin resetpassword Alice"), CODE);

            // Another address: the saved session does not let her in.
            List<String> lines = harness.play("join Alice 10.0.0.5",
                    "Alice: /recover ABCD-EFGH Other123");
            assertSaw(lines, "[Alice]", "Invalid code or answer.");
            // Lower case is accepted: the code is upper-cased before the check.
            assertSaw(harness.play("Alice: /recover " + code.toLowerCase(Locale.ROOT) + " Other123"),
                    "[Alice]", "Password reset. Now log in with /login");
            assertSaw(harness.play("Alice: /recover " + code + " Again123"), "[Alice]", "Invalid code or answer.");
            assertSaw(harness.play("Alice: /login Secret123"), "[Alice]", "Wrong password.");
            assertSaw(harness.play("Alice: /login Other123"), "[Alice]", "Logged in.");

            // The question is stored through the plugin: no command sets it.
            ShadowLoginPlugin plugin = (ShadowLoginPlugin) Bukkit.getPluginManager().getPlugin("ShadowLogin");
            Account alice = plugin.core().accounts().findByName("Alice").get(0);
            // Stored with odd case and spaces: answers are compared in a canonical form. The
            // answer is one word, since the first argument of /recover is the answer.
            assertTrue(plugin.core().recovery().setQuestion(alice, "Colore preferito?", "  BLUE "));
            assertSaw(harness.play("shadowlogin info Alice"), "[console]", "Domanda di recupero: impostata");
            // Turned off in the config, even the right answer is no way in.
            harness.reload("recovery.question.enabled", "false");
            lines = harness.play("quit Alice", "join Alice 10.0.0.6", "Alice: /recover blue Third123");
            assertSaw(lines, "[Alice]", "Invalid code or answer.");
            harness.reload("recovery.question.enabled", "true");
            lines = harness.play("Alice: /recover red Third123");
            assertSaw(lines, "[Alice]", "Invalid code or answer.");
            lines = harness.play("Alice: /recover blue Third123", "Alice: /login Third123");
            assertSaw(lines, "[Alice]", "Password reset.");
            assertSaw(lines, "[Alice]", "Logged in.");

            // An expired code is refused: a tiny validity read back by a reload.
            harness.reload("recovery.staff-code.valid-for", "1ms");
            harness.play("quit Alice");
            String late = find(harness.play("shadowlogin resetpassword Alice"), CODE);
            assertSaw(harness.play("join Alice 10.0.0.7", "Alice: /recover " + late + " Fourth123"),
                    "[Alice]", "The recovery code has expired");
        }
    }
}
