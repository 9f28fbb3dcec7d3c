package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertNotSaw;
import static net.lorletix.login.ServerHarness.assertSaw;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PIN keypad for registration (with the repeat) and for login. */
class KeypadTest {

    /** Raw slot of each digit 0-9 in the bundled menus/login.yml. */
    private static final int[] SLOTS = {38, 10, 11, 12, 19, 20, 21, 28, 29, 30};
    private static final int CONFIRM = 39;

    @TempDir
    Path folder;

    @Test
    void keypadRegistersWithRepeatAndLogsIn() throws Exception {
        // Clicks follow each other faster than a hand would: no minimum pause between them.
        try (ServerHarness harness = new ServerHarness(folder).set("login.gui.click-delay", "0")) {
            harness.start();
            List<String> lines = harness.play("join Bob");
            assertSaw(lines, "[Bob]", "[ Use the keypad ] {run:/loginmenu}");

            lines = harness.play("Bob: /loginmenu");
            assertSaw(lines, "[menu Bob] Scegli il PIN");
            assertSaw(lines, "[menu Bob] 4: PAPER - - - - - -");
            assertSaw(lines, "[menu Bob] 10: LIGHT_GRAY_STAINED_GLASS_PANE 1");
            assertSaw(lines, "[menu Bob] 39: LIME_CONCRETE Conferma");

            lines = harness.play(clicks("Bob", "123"));
            assertSaw(lines, "[menu Bob] 4: PAPER ●●●");
            lines = harness.play("click Bob " + CONFIRM);
            assertSaw(lines, "[Bob]", "The PIN must have 6 digits.");
            assertSaw(lines, "[menu Bob] 4: PAPER - - - - - -");

            // A full PIN is sent by itself and asks to repeat it; a different repeat starts over.
            assertSaw(harness.play(clicks("Bob", "123456")), "[menu Bob] Ripeti il PIN");
            lines = harness.play(clicks("Bob", "654321"));
            assertSaw(lines, "[Bob]", "The two passwords do not match.");
            assertSaw(lines, "[menu Bob] Scegli il PIN");
            assertNotSaw(lines, "Registration complete");

            harness.play(clicks("Bob", "123456"));
            lines = harness.play(clicks("Bob", "123456"));
            assertSaw(lines, "[Bob]", "Registration complete!");

            // From another address the session does not apply: the keypad logs him in.
            harness.play("quit Bob", "join Bob 10.0.0.2");
            lines = harness.play("Bob: /loginmenu");
            assertSaw(lines, "[menu Bob] Accesso");
            lines = harness.play(clicks("Bob", "123456"));
            assertSaw(lines, "[Bob]", "Logged in.");
        }
    }

    /** One click per digit. */
    private static String[] clicks(String name, String digits) {
        return digits.chars().mapToObj(digit -> "click " + name + " " + SLOTS[digit - '0']).toArray(String[]::new);
    }
}
