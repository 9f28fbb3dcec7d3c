/*
 * Runs the console administration command against one running server and checks one visible result
 * for each subcommand. A local licence server is started first and its URL goes into the settings,
 * so the license subcommands talk to it. The harness makes the accounts, and some state is written
 * straight through the plugin's AccountRepository. Commands that need confirmation print a confirm
 * action holding an eight-digit hex token; TOKEN pulls it out, and the test sends it back with
 * confirm or cancel. Later steps rely on earlier ones: Bob is deleted before the import that
 * brings him back, and Alice's password changes midway.
 */
package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertSaw;
import static net.lorletix.login.ServerHarness.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.lorletix.login.auth.AccountRepository;
import net.lorletix.standin.services.LicenceServer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code /shadowlogin} from the console, one run, one visible result per subcommand. */
class AdminTest {

    /**
     * Group 1 is the token: exactly eight lower-case hex digits inside the {run:...} marker.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{run:/shadowlogin confirm ([0-9a-f]{8})}");

    @TempDir
    Path folder;

    @Test
    void consoleAdministration() throws Exception {
        // Resources close in reverse order, so the harness shuts down before the licence server.
        // The URL is quoted so that the setting holds it as one string.
        try (LicenceServer licence = LicenceServer.start(0);
             ServerHarness harness = new ServerHarness(folder).set("license.server", "\"" + licence.url() + "\"")) {
            harness.start();
            harness.register("Alice", "Secret123");
            // Alice remembers this device, which gives the trust listing below its one entry.
            harness.play("Alice: /rememberme");
            harness.register("Bob", "Secret456");
            // Bob leaves, so status counts 2 accounts but only 1 online.
            harness.play("quit Bob");

            assertSaw(harness.play("shadowlogin"), "[console]", "/shadowlogin status - stato del plugin");
            assertSaw(harness.play("shadowlogin status"), "[console]", "Account: 2 | Online: 1");
            assertSaw(harness.play("shadowlogin info Alice"), "[console]", "Account di Alice");
            assertSaw(harness.play("shadowlogin accounts"), "[console]", "in tutto 2");
            assertSaw(harness.play("shadowlogin history Alice"), "[console]", "Alice (127.0.0.1) REGISTER OK");
            assertSaw(harness.play("shadowlogin premium Notch"), "[console]", "Notch: ufficiale si");

            List<String> lines = harness.play("shadowlogin trust Alice");
            assertSaw(lines, "[console]", "Dispositivi ricordati di Alice: 1");
            // The listing offers a revoke action, and that command is then sent through confirm.
            assertSaw(lines, "[console]", "{run:/shadowlogin trust Alice revoca}");
            assertSaw(confirm(harness, "shadowlogin trust Alice revoca"), "[console]",
                    "Dispositivi ricordati di Alice revocati: 1");

            AccountRepository accounts = plugin().core().accounts();
            // A TOTP secret is stored directly in the repository and switched on, which gives 2fa
            // disable something to turn off. The check after it reads storage again.
            accounts.save(accounts.findByName("Alice").get(0).withTotp("JBSWY3DPEHPK3PXP", true));
            assertSaw(confirm(harness, "shadowlogin 2fa disable Alice"), "[console]",
                    "Verifica in due passaggi di Alice spenta.");
            assertFalse(accounts.findByName("Alice").get(0).hasTwoFactor());

            assertSaw(harness.play("shadowlogin session clear Alice"), "[console]", "Sessione di Alice chiusa");
            // Logging Alice out from the console also reaches her, and forcelogin then logs her
            // back in without a password.
            lines = harness.play("shadowlogin logout Alice");
            assertSaw(lines, "[console]", "Alice è stato fatto uscire");
            assertSaw(lines, "[Alice]", "You have logged out of your account.");
            lines = harness.play("shadowlogin forcelogin Alice");
            assertSaw(lines, "[console]", "Hai fatto accedere Alice.");
            assertSaw(lines, "[Alice]", "A staff member logged you in.");

            // The new password works at once, and the saved session is gone with the old one.
            assertSaw(harness.play("quit Alice", "shadowlogin setpassword Alice Changed1"), "[console]",
                    "Password di Alice impostata.");
            // After the quit and setpassword, rejoining from the same address still needs a login,
            // and Changed1 is accepted.
            assertSaw(harness.play("join Alice", "Alice: /login Changed1"), "[Alice]", "Logged in.");
            // Only the text before the recovery code is checked.
            assertSaw(harness.play("shadowlogin resetpassword Alice"), "[console]", "Codice di recupero per Alice: ");

            // Strict mode refuses Carl's join with a kick. It is turned off again so that the
            // later joins of Bob and Dan get through.
            assertSaw(harness.play("shadowlogin antibot on"), "[console]", "Modalità stretta accesa");
            assertSaw(harness.play("join Carl"), "[kick Carl]", "respingendo un'ondata");
            assertSaw(harness.play("shadowlogin antibot off"), "[console]", "Modalità stretta spenta.");

            assertSaw(harness.play("shadowlogin export accounts.csv"), "[console]",
                    "Esportati 2 account in export/accounts.csv");
            Path csv = harness.dataFolder().resolve("export/accounts.csv");
            // The row must hold the name followed by a hash starting with $2, the BCrypt prefix.
            // On failure, the file content becomes the assertion message.
            assertTrue(Files.readString(csv).contains(",Bob,$2"), Files.readString(csv));

            // Cancel keeps the account; confirm deletes it, once.
            lines = harness.play("shadowlogin unregister Bob");
            // Each unregister prints its own token. The first one is cancelled, which leaves Bob
            // in place, as the info line shows.
            assertSaw(lines, "[console]", "Vuoi davvero cancellare l'account di Bob?");
            assertSaw(harness.play("shadowlogin cancel " + find(lines, TOKEN)), "[console]", "Operazione annullata.");
            assertSaw(harness.play("shadowlogin info Bob"), "[console]", "Account di Bob");
            lines = harness.play("shadowlogin unregister Bob");
            assertSaw(harness.play("shadowlogin confirm " + find(lines, TOKEN)), "[console]", "Account di Bob cancellato.");
            // Sending the same token a second time finds nothing pending, so a confirmation runs
            // only once.
            assertSaw(harness.play("shadowlogin confirm " + find(lines, TOKEN)), "[console]", "Nessuna conferma in attesa");

            // The export lists Bob and Alice. Bob is gone, so he is imported; Alice exists, so she
            // is skipped; that gives 1, 1 and 0. Bob's old password then still works.
            assertSaw(confirm(harness, "shadowlogin import accounts.csv"), "[console]",
                    "Importati 1, già presenti 1, non riusciti 0");
            assertSaw(harness.play("join Bob", "Bob: /login Secret456"), "[Bob]", "Logged in.");

            // A hand-written file: header, short rows filled with defaults, bad rows reported.
            String hash = plugin().core().auth().hasher().hash("Secret789");
            // The rows are: the header, a valid Dan, Eve with a non-BCrypt value, a row without a
            // name, a two-field row, and the existing Alice. The final empty element only ends the
            // file with a newline, and the result is 1 imported, 1 present and 3 failed.
            Files.writeString(harness.dataFolder().resolve("export/hand.csv"), String.join("\n",
                    "KEY,UUID,NAME,PASSWORD_HASH", ",,Dan," + hash, ",,Eve,plaintext", ",,," + hash,
                    "too,short", ",,Alice," + hash, ""));
            lines = confirm(harness, "shadowlogin import hand.csv");
            assertSaw(lines, "[console]", "Importati 1, già presenti 1, non riusciti 3");
            assertSaw(lines, "[console]", "Eve: l'hash non e' BCrypt");
            assertSaw(lines, "[console]", "Riga senza nome");
            assertSaw(lines, "[console]", "Riga incompleta: too,short");
            assertSaw(harness.play("join Dan", "Dan: /login Secret789"), "[Dan]", "Logged in.");

            assertSaw(harness.play("shadowlogin reload"), "[console]", "Problemi trovati: 0");
            // No key is set, so the free edition is reported with NO_KEY. ABC is then refused as
            // malformed by activate, and by the licence server when it is claimed.
            assertSaw(harness.play("shadowlogin license"), "[console]", "Versione: FREE (NO_KEY)");
            assertSaw(harness.play("shadowlogin license activate ABC"), "[console]", "(MALFORMED)");
            assertSaw(harness.play("shadowlogin license claim ABC"), "[console]",
                    "ha rifiutato il codice: Codice di acquisto non riconosciuto.");
            assertSaw(harness.play("shadowlogin license refresh"), "[console]", "Licenza ricontrollata.");

            // The trailing space asks for the next argument, so the suggestions are the subcommand
            // names, and under antibot only on, off and status.
            assertSaw(harness.play("tab console shadowlogin "), "[tab console]", "reload help status info");
            assertSaw(harness.play("tab console shadowlogin antibot "), "[tab console] on off status");
        }
    }

    /** Runs a command that asks for confirmation, presses the confirm button and returns what followed. */
    private static List<String> confirm(ServerHarness harness, String command) {
        // find takes the token from the prompt that the command printed; only the lines printed
        // after confirm are returned.
        return harness.play("shadowlogin confirm " + find(harness.play(command), TOKEN));
    }

    private static ShadowLoginPlugin plugin() {
        // The plugin is looked up by its name. If it were not loaded, the lookup would give null
        // and the caller's core() call would throw.
        return (ShadowLoginPlugin) Bukkit.getPluginManager().getPlugin("ShadowLogin");
    }
}
