// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that belongs to a plugin. */
public final class PluginCommand extends Command {

    private final Plugin plugin;

    /** A command of {@code plugin}. */
    public PluginCommand(String name, String label, Plugin plugin) {
        super(name, label);
        this.plugin = plugin;
    }

    /** The plugin that owns it. */
    public Plugin getPlugin() {
        return plugin;
    }
}
