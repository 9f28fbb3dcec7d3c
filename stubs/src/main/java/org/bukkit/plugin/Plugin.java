// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plugin. */
public interface Plugin {

    /** Name from plugin.yml. */
    String getName();

    /** Data folder, {@code plugins/<name>/}. */
    File getDataFolder();

    /** A file bundled in the plugin, or null. */
    InputStream getResource(String filename);

    /** Logger whose lines show in the console as {@code [<name>] LEVEL message}. */
    Logger getLogger();

    /** plugin.yml, the Paper way. */
    PluginMeta getPluginMeta();

    /** plugin.yml, the Bukkit way. */
    PluginDescriptionFile getDescription();

    /** Whether it is enabled. */
    boolean isEnabled();

    /** Lifecycle events (command registration). */
    LifecycleEventManager<Plugin> getLifecycleManager();

    /** The server. */
    Server getServer();

    /** Called when the plugin is enabled. */
    void onEnable();

    /** Called when the plugin is disabled. */
    void onDisable();
}
