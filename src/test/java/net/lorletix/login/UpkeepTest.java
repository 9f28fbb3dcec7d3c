package net.lorletix.login;

import static net.lorletix.login.ServerHarness.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.login.core.config.ConfigService;
import net.lorletix.standin.StandinServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config.yml gains the sections it lacks, an outdated lang file is replaced with a copy. */
class UpkeepTest {

    private static final String USER_CONFIG = """
            # Written by the owner.
            messages:
              default-locale: en_US   # mine
              auto-update: true
            security:
              hash:
                cost: 4
            """.replace("\n", "\r\n");
    private static final String OLD_LANG = "config-version: 0\nlogin:\n  welcome: \"&aMine\"\n";

    @TempDir
    Path folder;

    @Test
    void missingSectionsAppendedAndOutdatedLangReplaced() throws Exception {
        Path data = folder.resolve("plugins/ShadowLogin");
        Files.createDirectories(data.resolve("lang"));
        Files.writeString(data.resolve("config.yml"), USER_CONFIG);
        Files.writeString(data.resolve("lang/en_US.yml"), OLD_LANG);

        List<String> lines = run("shadowlogin antibot off");
        assertSaw(lines, "[ShadowLogin] INFO", "config.yml: aggiunte le sezioni nuove premium, identity");
        assertSaw(lines, "[ShadowLogin] INFO", "Aggiornato lang/en_US.yml (v0 -> v1)");
        // The owner's default language is the one the console now speaks.
        assertSaw(lines, "[console] Strict mode off.");

        String config = Files.readString(data.resolve("config.yml"));
        // Untouched to the last character, and the added part keeps the file's own line endings.
        assertTrue(config.startsWith(USER_CONFIG + "\r\n# ----"), config);
        String added = config.substring(USER_CONFIG.length());
        assertTrue(added.contains("#  Aggiunto automaticamente"), added);
        assertTrue(added.contains("# Licenza.\r\nlicense:\r\n  # Indirizzo"), added);
        assertFalse(added.replace("\r\n", "").contains("\n"), added);
        assertFalse(added.contains("\nmessages:") || added.contains("\nsecurity:"), added);
        assertEquals(OLD_LANG, Files.readString(data.resolve("lang/en_US.yml.old")));
        assertTrue(Files.readString(data.resolve("lang/en_US.yml")).contains("config-version: 1"));
        assertFalse(Files.exists(data.resolve("lang/it_IT.yml.old")));

        // A second start finds nothing to add and nothing to replace.
        lines = run();
        assertEquals(config, Files.readString(data.resolve("config.yml")));
        ServerHarness.assertNotSaw(lines, "aggiunte le sezioni");
        ServerHarness.assertNotSaw(lines, "Aggiornato lang");
    }

    @Test
    void topLevelKeysAndSectionBlocks() throws Exception {
        String yaml = "# head\r\nalpha: 1\r\n  nested: 2\r\n- item\r\n\tkey: y\r\n\r\n# about beta\r\n"
                + "# more\r\nbeta:\r\n  x: 1\r\n\r\n  # inner\r\n  y: 2\r\n\r\n# about gamma\r\ngamma: 3\r\n";
        assertEquals(List.of("alpha", "beta", "gamma"), call("topLevelKeys", yaml));
        // Comments above come along; the blank line and the next key's comment below stay out.
        assertEquals("# about beta\n# more\nbeta:\n  x: 1\n\n  # inner\n  y: 2\n\n", call("sectionOf", yaml, "beta"));
        assertEquals("# head\nalpha: 1\n  nested: 2\n- item\n\tkey: y\n\n", call("sectionOf", yaml, "alpha"));
        assertEquals("", call("sectionOf", yaml, "gam"));
    }

    /** Starts a server on the folder, plays the lines, stops it and returns everything printed. */
    private List<String> run(String... lines) {
        StandinServer server = new StandinServer(folder, false);
        server.addClasspathPlugin(UpkeepTest.class.getClassLoader());
        try {
            server.start();
            for (String line : lines) {
                server.play(line);
            }
        } finally {
            server.stop();
        }
        return server.output();
    }

    /** The two text rules are package-private static methods of ConfigService. */
    private static Object call(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = ConfigService.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, (Object[]) args);
    }
}
