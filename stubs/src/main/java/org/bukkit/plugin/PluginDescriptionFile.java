// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** Name, version and main class from plugin.yml. */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;

    /** The description read from plugin.yml. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /** The main class. */
    public String getMain() {
        return main;
    }
}
