// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import net.lorletix.standin.PluginContext;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base class of a plugin's main class. The server creates it with the no-argument constructor;
 * the constructor picks up what the server prepared for it (name, folder, logger, resources).
 */
public abstract class JavaPlugin implements Plugin {

    private final PluginContext context;

    /** Called by the server while it loads the plugin. */
    protected JavaPlugin() {
        this.context = PluginContext.take();
        this.context.plugin(this);
    }

    @Override
    public final String getName() {
        return context.description().getName();
    }

    @Override
    public final File getDataFolder() {
        return context.dataFolder();
    }

    @Override
    public final InputStream getResource(String filename) {
        URL url = context.resource(filename);
        if (url == null) {
            return null;
        }
        try {
            // No caching, so a jar replaced on disk is read again, as on a server.
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException unreadable) {
            return null;
        }
    }

    @Override
    public final Logger getLogger() {
        return context.logger();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return context.description();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return context.description();
    }

    @Override
    public final boolean isEnabled() {
        return context.enabled();
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return context.lifecycle();
    }

    @Override
    public final Server getServer() {
        return context.server();
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return getName() + " v" + context.description().getVersion();
    }
}
