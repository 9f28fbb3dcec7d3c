// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running {@link Server}. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /** Called once by the server that starts; a test may start another after the first stopped. */
    public static void setServer(Server value) {
        server = value;
    }

    /** The running server. */
    public static Server getServer() {
        return server;
    }

    /** Name of the server software. */
    public static String getName() {
        return server.getName();
    }

    /** Version of the server software. */
    public static String getVersion() {
        return server.getVersion();
    }

    /** Minecraft version, for example {@code 1.21.4}. */
    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }

    /** Whether the server checks players with the session service. */
    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    /** Players online now. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** Online player with exactly this name (case ignored), or null. */
    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    /** Online player whose name starts with this text, or null. */
    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    /** Player known to this server by name, or null. */
    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    /** Player by name, known or not. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    /** World by name, or null. */
    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    /** Plugin manager. */
    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    /** Services manager. */
    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    /** Main-thread scheduler. */
    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** Global region scheduler (main thread). */
    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    /** Scheduler off the main thread. */
    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    /** Registered commands. */
    public static CommandMap getCommandMap() {
        return server.getCommandMap();
    }

    /** A chest-like inventory of {@code size} slots (a multiple of 9). */
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }
}
