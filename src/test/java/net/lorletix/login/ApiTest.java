/*
 * Exercises the login service the way another plugin reaches it. A simulated server starts in a
 * temporary folder, the ShadowLoginAPI provider is fetched from Bukkit's services manager, and a
 * listener for authentication events is registered. The test then drives one player through join,
 * registration and two rejoins. After each step it checks the API's pending, authenticated and
 * account answers, and at the end it checks the exact sequence of events the listener recorded.
 */
package net.lorletix.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.lorletix.login.api.ShadowLoginAPI;
import net.lorletix.login.api.event.PlayerAuthenticateEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ShadowLoginAPI service and the PlayerAuthenticateEvent, as another plugin sees them. */
class ApiTest {

    /**
     * JUnit supplies a fresh empty directory for each test, so storage starts with no accounts:
     * hasAccount is false at first and accountCount is 1 after the single registration.
     */
    @TempDir
    Path folder;

    /** What another plugin would attach: it notes name, kind and first time of each event. */
    public static final class Recorder implements Listener {
        /**
         * A CopyOnWriteArrayList lets the test read the list while handlers may still be adding to
         * it, without a ConcurrentModificationException.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onAuthenticate(PlayerAuthenticateEvent event) {
            // Each entry reads "name kind firstTime", for example "Alice PASSWORD true" for the
            // registration.
            seen.add(event.getPlayer().getName() + " " + event.kind() + " " + event.firstTime());
        }
    }

    @Test
    void serviceAnswersAndEventFiresOnEachWayIn() throws Exception {
        try (ServerHarness harness = new ServerHarness(folder)) {
            harness.start();
            // The registration is null when no provider was registered for the interface, and the
            // assertion below turns that into a test failure.
            RegisteredServiceProvider<ShadowLoginAPI> registration =
                    Bukkit.getServicesManager().getRegistration(ShadowLoginAPI.class);
            assertNotNull(registration);
            ShadowLoginAPI api = registration.getProvider();
            Recorder recorder = new Recorder();
            // The recorder is registered under the ShadowLogin plugin, since the test has no
            // plugin of its own to own the listener.
            Bukkit.getPluginManager().registerEvents(recorder, Bukkit.getPluginManager().getPlugin("ShadowLogin"));
            assertTrue(api.managingLogin());

            harness.play("join Alice");
            Player alice = harness.server().player("Alice");
            assertTrue(api.pending(alice));
            assertFalse(api.authenticated(alice));
            assertEquals(1, api.waitingCount());
            // The storage queries return futures; get waits at most five seconds and throws
            // TimeoutException if storage has not answered by then.
            assertFalse(api.hasAccount("Alice").get(5, TimeUnit.SECONDS));

            harness.play("Alice: /register Secret123 Secret123");
            assertTrue(api.authenticated(alice));
            assertTrue(api.authenticated(alice.getUniqueId()));
            assertFalse(api.pending(alice));
            assertEquals(0, api.waitingMillis(alice));
            // Asking with lowercase "alice" still finds the account registered as Alice, so the
            // lookup does not depend on the case of the name.
            assertTrue(api.hasAccount("alice").get(5, TimeUnit.SECONDS));
            assertEquals(1, api.accountCount().get(5, TimeUnit.SECONDS));

            // Back from the same address: the session; from another one: the password.
            harness.play("quit Alice", "join Alice", "quit Alice", "join Alice 10.0.0.9", "Alice: /login Secret123");
            assertEquals(List.of("Alice PASSWORD true", "Alice SESSION false", "Alice PASSWORD false"), recorder.seen);
        }
    }
}
