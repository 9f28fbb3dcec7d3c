// Stand-in for the ShadowControl plugin: only what ShadowLogin reaches by reflection.
package net.lorletix.standin.plugins;

import net.lorletix.control.api.SuiteControl;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the ShadowControl plugin: it only registers its service. */
public final class ControlStandin extends JavaPlugin {

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(SuiteControl.class, new SuiteControl(), this, ServicePriority.Normal);
    }
}
