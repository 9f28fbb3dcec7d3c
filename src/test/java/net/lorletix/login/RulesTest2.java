package net.lorletix.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.lorletix.login.auth.IdentityPolicy;
import net.lorletix.login.auth.PremiumService;
import net.lorletix.login.auth.RecoveryService;
import net.lorletix.login.core.command.CommandLabels;
import net.lorletix.login.export.AccountExporter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** The plain rules under premium lookup, recovery answers, CSV export/import and command labels. */
class RulesTest2 {

    @Test
    void onlyAVerifiedSessionCountsAsPremium() {
        UUID mojang = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
        UUID offline = IdentityPolicy.offlineUuid("Notch");
        assertTrue(PremiumService.sessionAuthenticated(true, false, offline, "Notch", null));
        assertTrue(PremiumService.sessionAuthenticated(false, true, mojang, "Notch", mojang));
        assertFalse(PremiumService.sessionAuthenticated(false, false, mojang, "Notch", mojang));
        // A proxy forwarding the offline UUID proves nothing, even if it were the one looked up.
        assertFalse(PremiumService.sessionAuthenticated(false, true, offline, "Notch", offline));
        assertFalse(PremiumService.sessionAuthenticated(false, true, UUID.randomUUID(), "Notch", mojang));
        assertFalse(PremiumService.sessionAuthenticated(false, true, mojang, "Notch", null));

        assertEquals("069a79f4-44e9-4726-a5be-fca90e38aaf5", PremiumService.dashed("069a79f444e94726a5befca90e38aaf5"));
        assertEquals("069a79f4-44e9-4726-a5be-fca90e38aaf5", PremiumService.dashed("069a79f4-44e9-4726-a5be-fca90e38aaf5"));
        assertEquals("abc", PremiumService.dashed("abc"));
        assertEquals(mojang, new PremiumService.Verdict(true, "069a79f444e94726a5befca90e38aaf5", false, false).uuidOrNull());
        assertNull(new PremiumService.Verdict(true, "not-a-uuid", false, false).uuidOrNull());
    }

    @Test
    void recoveryAnswersCompareInCanonicalForm() {
        assertEquals("deep blue", RecoveryService.normalize("  Deep \t  BLUE "));
        assertEquals("", RecoveryService.normalize(null));
    }

    @Test
    void csvQuotingRoundTrips() {
        assertEquals("", AccountExporter.quote(null));
        assertEquals("plain", AccountExporter.quote("plain"));
        assertEquals("\"a\"\"b,c\"", AccountExporter.quote("a\"b,c"));
        assertEquals("\"two\nlines\"", AccountExporter.quote("two\nlines"));
        List<String> values = List.of("key", "", "Mr, \"X\"", "$2a$04$abc", "Che cos'e'?");
        List<String> quoted = new ArrayList<>();
        values.forEach(value -> quoted.add(AccountExporter.quote(value)));
        assertEquals(values, AccountExporter.parse(String.join(",", quoted)));
        assertEquals(List.of("a", "", "x,y", ""), AccountExporter.parse("a,,\"x,y\","));
        assertEquals(List.of(), AccountExporter.parse(null));
    }

    @Test
    void labelsFallBackToOursOrTheNamespacedForm() {
        Plugin us = plugin("ShadowLogin");
        Plugin other = plugin("OtherAuth");
        // Another plugin took /login and /2fa first; /l, /register and the namespaced forms are ours.
        Map<String, Command> map = Map.of(
                "login", new PluginCommand("login", "otherauth:login", other),
                "2fa", new PluginCommand("2fa", "otherauth:2fa", other),
                "l", new PluginCommand("login", "shadowlogin:login", us),
                "register", new PluginCommand("register", "shadowlogin:register", us),
                "shadowlogin:login", new PluginCommand("login", "shadowlogin:login", us));
        CommandMap commands = map::get;
        Server before = Bukkit.getServer();
        Bukkit.setServer((Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> method.getName().equals("getCommandMap") ? commands : null));
        try {
            List<String> warnings = new ArrayList<>();
            Logger logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
            CommandLabels labels = new CommandLabels(logger, "ShadowLogin");
            assertTrue(labels.ours("Register"));
            assertTrue(labels.ours("shadowlogin:login"));
            assertFalse(labels.ours("login"));
            assertFalse(labels.ours("nothing"));

            labels.record("login", "login", List.of("l", "signin"));
            labels.record("register", "register", List.of("reg"));
            labels.record("2fa", "2fa", List.of("totp"));
            assertEquals("/l", labels.label("login"));
            assertEquals("/register", labels.label("register"));
            assertEquals("/shadowlogin:2fa", labels.label("2fa"));
            assertEquals("recover", labels.raw("recover"));
            assertEquals(Map.of("2fa", "shadowlogin:2fa"), labels.lost());
            labels.announce();
            assertTrue(warnings.contains("  /2fa -> /shadowlogin:2fa"), warnings.toString());
        } finally {
            Bukkit.setServer(before);
        }
    }

    private static Plugin plugin(String name) {
        return (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> method.getName().equals("getName") ? name : null);
    }
}
