/*
 * Tests the console premium lookup command. The first answer for a name comes from the profile
 * service, a repeat comes from cache, and a new server on the same folder answers from storage.
 * The refresh form always asks the service again. When the service address points to an
 * unreachable port, the answer depends on the on-lookup-failure setting.
 */
package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertSaw;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Premium name lookup against the profile service, cached in memory and in storage. */
class PremiumTest {

    /**
     * The reply expected for the known official name: official yes, with its UUID.
     */
    private static final String NOTCH = "Notch: ufficiale si, UUID 069a79f4-44e9-4726-a5be-fca90e38aaf5";

    @TempDir
    Path folder;

    @Test
    void lookupAnswersAndTheAnswerSurvivesInStorage() throws Exception {
        try (ServerHarness harness = new ServerHarness(folder)) {
            harness.start();
            // The first lookup on an empty folder must not be marked as from cache.
            assertSaw(harness.play("shadowlogin premium Notch"), "[console]", NOTCH, "dalla cache no");
            assertSaw(harness.play("shadowlogin premium Nobody_42"), "[console]",
                    "Nobody_42: ufficiale no, UUID -", "dalla cache no");
        }
        // A new server on the same folder: memory is empty, the stored answers are used.
        try (ServerHarness harness = new ServerHarness(folder)) {
            harness.start();
            // Lowercase "notch" is still found in storage, and the reply echoes the name as it was
            // typed.
            List<String> lines = harness.play("shadowlogin premium notch", "shadowlogin premium Nobody_42");
            assertSaw(lines, "[console]", "notch: ufficiale si, UUID 069a79f4-44e9-4726-a5be-fca90e38aaf5",
                    "dalla cache si");
            assertSaw(lines, "[console]", "Nobody_42: ufficiale no", "dalla cache si");
        }
    }

    @Test
    void repeatComesFromCacheRefreshAsksAgainAndAFailureFallsBackAsSet() throws Exception {
        try (ServerHarness harness = new ServerHarness(folder)) {
            harness.start();
            List<String> lines = harness.play("shadowlogin premium Notch", "shadowlogin premium Notch");
            // Skipping the first line, the first command's fresh answer, leaves the repeat, which
            // must come from cache.
            assertSaw(lines.subList(1, lines.size()), "[console]", NOTCH, "dalla cache si");
            assertSaw(harness.play("shadowlogin premium refresh Notch"), "[console]", NOTCH, "dalla cache no");

            // The service down: CACHE_THEN_PASSWORD answers from the stored row, PASSWORD does not.
            harness.reload("premium.api-url", "\"http://127.0.0.1:9/users/profiles/minecraft/\"");
            // The service is unreachable here, yet the refresh answers from the stored row under
            // the default failure handling.
            assertSaw(harness.play("shadowlogin premium refresh Notch"), "[console]", NOTCH, "dalla cache si");
            harness.reload("premium.on-lookup-failure", "PASSWORD");
            // With PASSWORD, a failed lookup is answered as not official, even though a stored row
            // exists.
            assertSaw(harness.play("shadowlogin premium refresh Notch"), "[console]", "Notch: ufficiale no");
        }
    }
}
