package net.lorletix.login.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Finds the other login plugins installed on the server. Two plugins both
 * managing "is it logged in?" fight each other on each player's login, so
 * they are reported by their exact name and version.
 */
public final class ConflictCheck {

    /** Who draws the login screen or manages its state. */
    private static final String[] KNOWN = {
            "AuthMe", "AuthMeReloaded", "nLogin", "JPremium", "LoginSecurity",
            "OpeNLogin", "FastLogin", "UserLogin", "AdvancedLogin", "xAuth",
            "LibreLogin", "Authy", "LoginSystem", "SimpleAuth"
    };

    private ConflictCheck() {
    }

    /**
     * Each entry is the plugin's registered name followed by its version, one per installed plugin
     * from KNOWN. An empty list means none of them is installed.
     */
    public static List<String> found() {
        List<String> out = new ArrayList<>();
        for (String name : KNOWN) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            if (plugin != null) {
                out.add(plugin.getName() + " " + plugin.getPluginMeta().getVersion());
            }
        }
        return out;
    }

    /** Whether the given plugin name is one of the known login plugins, ignoring case. */
    public static boolean isLoginPlugin(String plugin) {
        if (plugin == null) {
            return false;
        }
        // Locale.ROOT keeps the match independent of the server's language, where lowercasing
        // letters such as "I" can give a different result.
        String name = plugin.toLowerCase(Locale.ROOT);
        for (String known : KNOWN) {
            if (known.toLowerCase(Locale.ROOT).equals(name)) {
                return true;
            }
        }
        return false;
    }
}
