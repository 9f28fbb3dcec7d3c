// Stand-in for the ShadowPermissions plugin: only what ShadowLogin reaches by reflection.
package net.lorletix.standin.plugins;

import net.lorletix.permissions.api.ShadowPermissionsAPI;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the ShadowPermissions plugin: it only registers its service. */
public final class PermissionsStandin extends JavaPlugin {

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(ShadowPermissionsAPI.class, new ShadowPermissionsAPI(this), this,
            ServicePriority.Normal);
    }
}
