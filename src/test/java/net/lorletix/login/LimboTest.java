/*
 * Follows a player in limbo across two server runs that share one folder. After /logout the test
 * checks the holding teleport, the emptied inventory, blindness, invulnerability and hiding from
 * other players. It also checks that chat, commands and moves away are held back, and that no
 * password appears in the server output. A second server on the same folder must restore her
 * position and items from storage on login. With short timeout and reminder settings, the reminder
 * must wait a full interval before it repeats, and the player must be kicked once time is up.
 */
package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertNotSaw;
import static net.lorletix.login.ServerHarness.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Limbo. A pending player is frozen, held and given back what he had once logged in. */
class LimboTest {

    /**
     * Both harnesses below use this one folder, so the second server reads the storage the first
     * one left.
     */
    @TempDir
    Path folder;

    @Test
    void pendingPlayerIsFrozenHeldAndRestoredFromStorage() throws Exception {
        try (ServerHarness first = new ServerHarness(folder)) {
            first.start();
            // Olive is logged in so that a second player can check, through canSee, that the
            // pending Alice is hidden.
            first.register("Olive", "Secret123");
            first.register("Alice", "Secret123");
            Player alice = first.server().player("Alice");
            // The diamonds are set straight through the Bukkit inventory, so the test knows
            // exactly what must come back.
            alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
            first.play("move Alice 2 64 3");

            // Logging out puts an already registered player back into limbo, with the same
            // handling as a fresh join.
            assertSaw(first.play("Alice: /logout"), "[teleport Alice]", "world 0.5 320 0.5");
            assertNull(alice.getInventory().getItem(0));
            assertTrue(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
            assertTrue(alice.isInvulnerable());
            assertFalse(first.server().player("Olive").canSee(alice));

            // Of the two moves, the ten-block one is sent back to the holding spot and the
            // one-block one is kept; chat and /spawn produce no chat or command-log line.
            List<String> held = first.play("Alice: hello", "Alice: /spawn", "move Alice 10 320 10", "move Alice 1.5 320 1");
            assertNotSaw(held, "[chat]");
            assertNotSaw(held, "issued server command");
            assertSaw(held, "[Alice]", "Log in with /login");
            assertSaw(held, "[move Alice] world 0.5 320 0.5");
            assertSaw(held, "[move Alice] world 1.5 320 1");
            // Commands carrying a password never reach the server's command log.
            assertNotSaw(first.server().output(), "Secret123");
        }

        // The server goes down while Alice is held: what she had is on disk.
        try (ServerHarness second = new ServerHarness(folder)) {
            second.start();
            // Alice was still held when the first server closed, so she joins straight into limbo
            // with no join broadcast.
            List<String> join = second.play("join Alice");
            assertSaw(join, "[teleport Alice]", "world 0.5 320 0.5");
            assertNotSaw(join, "joined the game");

            List<String> login = second.play("Alice: /login Secret123");
            // The position restored is the one from before the logout, read back from storage by a
            // new server.
            assertSaw(login, "[teleport Alice]", "world 2 64 3");
            assertSaw(login, "[broadcast]", "Alice joined the game");
            assertNotSaw(second.server().output(), "Secret123");
            Player alice = second.server().player("Alice");
            ItemStack given = alice.getInventory().getItem(0);
            // Comparing the type only when the item exists turns a missing item into an assertion
            // failure rather than a NullPointerException.
            assertEquals(Material.DIAMOND, given == null ? null : given.getType());
            assertEquals(5, given.getAmount());
            assertFalse(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
            assertFalse(alice.isInvulnerable());

            // Reminders until the login timeout kicks the player out; the first one comes a whole
            // interval after the join's prompt, not at once.
            second.reload("security.login-timeout", "4s");
            second.reload("security.reminder-every", "2s");
            // After the first wait, only the prompt sent on join has appeared; no reminder has
            // come yet.
            List<String> joined = second.play("join Bob 10.0.0.2", "wait 30");
            assertEquals(1, joined.stream().filter(line -> line.startsWith("[Bob] Welcome! Register")).count(), joined.toString());
            // The longer wait must bring at least one reminder and then the kick for the timeout.
            List<String> timeout = second.play("wait 70");
            assertSaw(timeout, "[Bob] Welcome! Register");
            assertSaw(timeout, "[kick Bob]", "Time is up");
        }
    }
}
