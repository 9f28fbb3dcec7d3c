// Stand-in for the ShadowPermissions plugin: only what ShadowLogin reaches by reflection.
package net.lorletix.permissions.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the ShadowPermissions service that ShadowLogin reaches by reflection
 * ({@code SuiteBridge}): only {@link #users()} with {@code invalidate(UUID)}, and {@link #version()}.
 * Nothing is really recalculated; the call is logged so a run shows when it happens.
 */
public final class ShadowPermissionsAPI {

    private final Plugin plugin;
    private final Users users;

    /** The service of {@code plugin}, which logs through that plugin's logger. */
    public ShadowPermissionsAPI(Plugin plugin) {
        this.plugin = plugin;
        this.users = new Users(plugin);
    }

    /** The user store. */
    public Users users() {
        return users;
    }

    /** The version of the plugin offering this service. */
    public String version() {
        return plugin.getPluginMeta().getVersion();
    }

    /** The user store: only the recalculation ShadowLogin asks for after a login. */
    public static final class Users {

        private final Plugin plugin;

        private Users(Plugin plugin) {
            this.plugin = plugin;
        }

        /** Drops the cached permissions of a user so they are recalculated; here it only logs. */
        public void invalidate(UUID user) {
            String who = user.toString();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getUniqueId().equals(user)) {
                    who = player.getName();
                }
            }
            plugin.getLogger().info("permessi ricalcolati per " + who);
        }
    }
}
