// Stand-in for another login plugin (SimpleAuth): it only exists.
package net.lorletix.standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for another login plugin (loaded as "SimpleAuth", a name ShadowLogin's
 * {@code ConflictCheck} knows): it does nothing but exist, so the conflict path can run.
 */
public final class ConflictingLoginStandin extends JavaPlugin {
}
