/*
 * Drives a ServerHarness through scripted steps and checks the lines it records for the player
 * account flow. Each test gets its own temporary folder and opens the harness in
 * try-with-resources, so it is closed even when an assertion fails. The test applies any settings,
 * starts the harness, and then feeds play steps: join with an optional address, quit, wait, and
 * lines prefixed with a player name that the player types. Checks look for a text after a
 * bracketed tag such as [Robert], [kick Alice] or [console].
 */
package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertNotSaw;
import static net.lorletix.login.ServerHarness.assertSaw;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Register, login, session resume, logout and password change. */
class AccountFlowTest {

    /**
     * JUnit makes a fresh empty directory for each test, so accounts from one test never reach
     * another.
     */
    @TempDir
    Path folder;

    @Test
    void registerFollowsPolicyAndAddressLimit() throws Exception {
        try (ServerHarness h = new ServerHarness(folder)) {
            // The forbidden list is written as a bracketed list, and the address cap of 1 lets
            // only the first account from an address in.
            h.set("security.password.forbidden", "[qwerty123]").set("antibot.max-registrations-per-ip", "1").start();
            // Five tries in a row: too short, equal to the name apart from case, forbidden, a
            // mismatched confirmation, then a valid one. Qwerty123 is expected to be refused as
            // too easy even though the list holds it in lower case.
            List<String> out = h.play("join Robert", "Robert: /register abc abc", "Robert: /register robert robert",
                    "Robert: /register Qwerty123 Qwerty123", "Robert: /register Secret123 Other123",
                    "Robert: /register Secret123 Secret123");
            assertSaw(out, "[Robert]", "at least 6 characters");
            assertSaw(out, "[Robert]", "same as the player's name");
            assertSaw(out, "[Robert]", "too easy to guess");
            assertSaw(out, "[Robert]", "do not match");
            assertSaw(out, "[Robert]", "Registration complete");

            // A second account from the same address is one too many.
            assertSaw(h.play("join Sara", "Sara: /register Secret123 Secret123"), "[Sara]", "Too many accounts");

            // The account is stored: from another address it asks for the password and takes it.
            List<String> back = h.play("quit Robert", "join Robert 10.0.0.5", "Robert: /login Secret123");
            assertSaw(back, "[Robert]", "Log in with /login");
            assertSaw(back, "[Robert]", "Logged in. Have fun!");
        }
    }

    @Test
    void wrongPasswordsWaitKickAndLockAndLoginRehashes() throws Exception {
        try (ServerHarness h = new ServerHarness(folder)) {
            // With max 2 and lock-after 3, the first failure leaves 1 attempt and a 1s wait, the
            // second kicks, and the third locks. The 30m lock length is not set here.
            h.set("security.attempts.max", "2").set("security.attempts.lock-after", "3")
                    .set("security.attempts.backoff-base", "1s").start();
            h.register("Alice", "Secret123");

            List<String> first = h.play("quit Alice", "join Alice 10.0.0.2", "Alice: /login wrong1", "Alice: /login Secret123");
            assertSaw(first, "[Alice]", "Wrong password. Attempts left: 1. You can try again in 1s.");
            // Too soon: refused without checking the password.
            assertSaw(first, "[Alice]", "before trying again");
            assertNotSaw(first, "Logged in");
            // The second failure reaches the maximum: kicked, with a longer wait.
            assertSaw(h.play("wait 22", "Alice: /login wrong2"), "[kick Alice]", "You can try again in 2s.");
            // The third reaches lock-after: locked, and then even the right password is refused.
            assertSaw(h.play("join Alice 10.0.0.2", "wait 42", "Alice: /login wrong3"), "[kick Alice]", "locked for 30m");
            // The lock holds even for the right password; Alice was kicked, so she joins again
            // first.
            List<String> locked = h.play("join Alice 10.0.0.2", "Alice: /login Secret123");
            assertSaw(locked, "[Alice]", "locked for");
            assertNotSaw(locked, "Logged in");

            // Registered at cost 4; with cost 5 configured the next login stores a new hash.
            h.register("Bob", "Secret123");
            // reload changes one setting on the running plugin, and Bob's stored hash stays at
            // cost 4 until he logs in.
            h.reload("security.hash.cost", "5");
            assertSaw(h.play("shadowlogin info Bob"), "[console]", "Costo della password: 4");
            // Logout followed by login makes the plugin check the password against the cost-4
            // hash, after which info reports cost 5.
            List<String> rehash = h.play("Bob: /logout", "Bob: /login Secret123", "shadowlogin info Bob");
            assertSaw(rehash, "[Bob]", "Logged in");
            assertSaw(rehash, "[console]", "Costo della password: 5");
        }
    }

    @Test
    void sessionLogoutAndPasswordChange() throws Exception {
        try (ServerHarness h = new ServerHarness(folder)) {
            h.start();
            h.register("Alice", "Secret123");
            assertSaw(h.play("quit Alice", "join Alice"), "[Alice]", "Session resumed");
            List<String> elsewhere = h.play("quit Alice", "join Alice 10.0.0.2");
            assertNotSaw(elsewhere, "Session resumed");
            assertSaw(elsewhere, "[Alice]", "Log in with /login");

            List<String> logout = h.play("Alice: /login Secret123", "Alice: /logout");
            assertSaw(logout, "[Alice]", "You have logged out");
            assertSaw(logout, "[teleport Alice]", "320");
            // Logging out closed the session: the same address needs the password again.
            List<String> again = h.play("quit Alice", "join Alice 10.0.0.2");
            assertNotSaw(again, "Session resumed");
            assertSaw(again, "[Alice]", "Log in with /login");

            // The first change gives a wrong current password and must change nothing. The second
            // one changes it, and logout plus login proves that the new password is stored.
            List<String> change = h.play("Alice: /login Secret123", "Alice: /changepassword nope123 Newpass99",
                    "Alice: /changepassword Secret123 Newpass99", "Alice: /logout", "Alice: /login Newpass99");
            assertSaw(change, "[Alice]", "current password is not correct");
            assertSaw(change, "[Alice]", "Password changed.");
            // Searching only from the logout line onward keeps the earlier Secret123 login from
            // satisfying the check. If the logout line is missing, indexOf gives -1 and subList
            // throws.
            assertSaw(change.subList(change.indexOf("[Alice] You have logged out of your account."), change.size()),
                    "[Alice]", "Logged in. Have fun!");
            // The new password must not appear anywhere in the server's output, the typed commands
            // included.
            assertNotSaw(h.server().output(), "Newpass99");
        }
    }
}
