// Stand-in for the ShadowControl plugin: only what ShadowLogin reaches by reflection.
package net.lorletix.control.api;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the ShadowControl service that ShadowLogin reaches by reflection
 * ({@code ControlBridge}): which plugins are installed, and their versions, answered from the
 * plugins this server has loaded.
 */
public final class SuiteControl {

    /** Whether a plugin with this name is loaded on the server. */
    public boolean installed(String pluginId) {
        return Bukkit.getPluginManager().getPlugin(pluginId) != null;
    }

    /** The version of the plugin with this name, or null when it is not loaded. */
    public String versionOf(String pluginId) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginId);
        return plugin == null ? null : plugin.getPluginMeta().getVersion();
    }
}
