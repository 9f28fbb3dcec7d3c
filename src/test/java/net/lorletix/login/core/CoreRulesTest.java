/*
 * Checks ConfigFile and MessageService against files written into a JUnit temporary folder. Most
 * tests build a ConfigFile straight from one written file and read typed values from it. The
 * message test instead loads a ConfigService through a proxied Plugin whose data folder is that
 * same folder, then loads a MessageService on top of it. Players are proxies that answer only
 * locale(), so each call's language is set by the test. Bad or unreadable input is expected to
 * come back as defaults plus entries in problems(), never as an exception.
 */
package net.lorletix.login.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.lorletix.login.core.config.ConfigFile;
import net.lorletix.login.core.config.ConfigService;
import net.lorletix.login.core.text.Buttons;
import net.lorletix.login.core.text.MessageService;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: config defaults, bounds and reported values, durations, language
 * fallback and placeholders.
 */
final class CoreRulesTest {

    @TempDir
    Path folder;

    @Test
    void configKeepsDefaultsClampsAndReports() throws IOException {
        // Holds three wrong values: a non-number cost, a min-length below its bound, and an
        // unreadable window.
        ConfigFile config = file("config.yml", """
                security:
                  hash:
                    cost: lots
                  password:
                    min-length: 0
                premium:
                  mode: off
                session:
                  duration: 1h30m
                  enabled: yes
                antibot:
                  join-rate:
                    window: soon
                """);

        // "lots" is not an integer, so the default 12 comes back; the 4..31 bounds only matter
        // once a number is read.
        assertEquals(12, config.getInt("security.hash.cost", 12, 4, 31));
        // 0 is below the lower bound 1, so the bound itself is returned, and this counts as one of
        // the three problems.
        assertEquals(1, config.getInt("security.password.min-length", 6, 1, 64));
        // The two-argument form has no bounds, and a missing key yields the default without
        // recording a problem.
        assertEquals(7, config.getInt("not.there", 7));
        // Written off/yes, the values keep their text rather than turning into booleans.
        assertEquals(Mode.OFF, config.getEnum("premium.mode", Mode.class, Mode.AUTO));
        assertTrue(config.getBool("session.enabled", false));
        // 1h30m is 3_600_000 + 1_800_000 = 5_400_000 ms.
        assertEquals(5_400_000L, config.getMillis("session.duration", 0L));
        // "soon" has no readable duration, so the default is kept and a problem is recorded.
        assertEquals(5000L, config.getMillis("antibot.join-rate.window", 5000L));

        // Three values were wrong; the missing key is not among them.
        assertEquals(3, config.problems().size(), String.valueOf(config.problems()));
        // A problem entry names the file id, the key path and the rejected text.
        assertTrue(config.problems().get(0).contains("config.yml")
                && config.problems().get(0).contains("security.hash.cost")
                && config.problems().get(0).contains("lots"));
    }

    @Test
    void brokenFileIsAProblemNotACrash() throws IOException {
        // The unclosed flow sequence is invalid YAML; reading still works, falls back to the
        // default and records the parse failure as the one problem.
        ConfigFile config = file("config.yml", "security: [unclosed\n  cost: 3\n");
        assertEquals(12, config.getInt("security.hash.cost", 12, 4, 31));
        assertEquals(1, config.problems().size());
    }

    @Test
    void durationsReadInUnits() throws IOException {
        // A bare number means seconds (90 → 90_000), ms means milliseconds, d means days (2 ×
        // 86_400_000), and a trailing bare number after minutes adds seconds (60_000 + 30_000).
        ConfigFile config = file("config.yml", "a: 90\nb: 500ms\nc: 2d\nd: 1m30\n");
        assertEquals(90_000L, config.getMillis("a", 0));
        assertEquals(500L, config.getMillis("b", 0));
        assertEquals(172_800_000L, config.getMillis("c", 0));
        assertEquals(90_000L, config.getMillis("d", 0));
    }

    @Test
    void messagesFallBackFillAndEscape() throws IOException {
        // default-locale it_IT makes Italian the file that players without their own language fall
        // back to.
        file("config.yml", "messages:\n  default-locale: it_IT\n  auto-update: false\n");
        file("lang/it_IT.yml", """
                greet: "&aCiao <name>"
                only-italian: "Solo in italiano"
                time:
                  minutes: min
                  seconds: s
                """);
        file("lang/en_US.yml", "greet: \"&aHello <name>\"\n");
        ConfigService configs = new ConfigService(plugin());
        configs.load();
        MessageService messages = new MessageService(configs);
        messages.load();

        Player english = player(Locale.of("en", "US"));
        // No de_DE file exists, so this player is served by the default locale.
        Player german = player(Locale.of("de", "DE"));

        // Values show literally: no tag, no colour code read from a name.
        assertEquals("Hello <b>Bob&c", messages.text(english, "greet", "name", "<b>Bob&c"));
        // The Italian text is used, and text() drops the &a colour code.
        assertEquals("Ciao Bob", messages.text(german, "greet", "name", "Bob"));
        assertEquals("Solo in italiano", messages.text(english, "only-italian"));
        // A key found in neither file comes back as the key itself.
        assertEquals("no.such.key", messages.text(english, "no.such.key"));
        // 150_000 ms is 2 minutes 30 seconds; the unit words come from it_IT, since en_US has no
        // time section.
        assertEquals("2min 30s", messages.duration(english, 150_000L));

        // Apostrophes in the tip and the command survive the quoting.
        Component button = messages.parse(Buttons.run("&a[ OK ]", "/sl x 'y'", "Clicca per l'accesso"));
        // plain() leaves only the visible text, without colour or click data.
        assertEquals("[ OK ]", messages.plain(button));
        // The click event can sit on a child component, so clickOf searches the tree.
        assertEquals(ClickEvent.runCommand("/sl x 'y'"), clickOf(button));
    }

    // ------------------------------------------------------------------ helpers

    private enum Mode { AUTO, OFF }

    /**
     * Creates missing parent folders, so ids such as lang/it_IT.yml work.
     */
    private ConfigFile file(String id, String text) throws IOException {
        File target = folder.resolve(id).toFile();
        target.getParentFile().mkdirs();
        Files.writeString(target.toPath(), text, StandardCharsets.UTF_8);
        return new ConfigFile(id, target);
    }

    /** A plugin whose data folder is the test folder and whose jar holds nothing. */
    private Plugin plugin() {
        // Every other Plugin method returns null; a method with a primitive return type would then
        // throw NullPointerException when unboxed.
        return (Plugin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getDataFolder" -> folder.toFile();
                    case "getLogger" -> Logger.getLogger("CoreRulesTest");
                    case "getName" -> "ShadowLogin";
                    default -> null;
                });
    }

    private static Player player(Locale locale) {
        return (Player) Proxy.newProxyInstance(CoreRulesTest.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> "locale".equals(method.getName()) ? locale : null);
    }

    /**
     * Depth-first, checking a component before its children, and returning the first click event
     * found or null.
     */
    private static ClickEvent clickOf(Component component) {
        if (component.clickEvent() != null) {
            return component.clickEvent();
        }
        for (Component child : component.children()) {
            ClickEvent found = clickOf(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
