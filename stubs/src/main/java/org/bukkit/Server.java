// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server; as an audience it broadcasts to everyone. See {@link Bukkit} for the members. */
public interface Server extends Audience {

    /** Broadcast to every player and the console. */
    @Override
    void sendMessage(Component message);

    /** Name of the server software. */
    String getName();

    /** Version of the server software. */
    String getVersion();

    /** Minecraft version. */
    String getMinecraftVersion();

    /** Online-mode flag. */
    boolean getOnlineMode();

    /** Players online now. */
    Collection<? extends Player> getOnlinePlayers();

    /** Online player with exactly this name (case ignored), or null. */
    Player getPlayerExact(String name);

    /** Online player whose name starts with this text, or null. */
    Player getPlayer(String name);

    /** Player known to this server by name, or null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    /** Player by name, known or not. */
    OfflinePlayer getOfflinePlayer(String name);

    /** World by name, or null. */
    World getWorld(String name);

    /** Plugin manager. */
    PluginManager getPluginManager();

    /** Services manager. */
    ServicesManager getServicesManager();

    /** Main-thread scheduler. */
    BukkitScheduler getScheduler();

    /** Global region scheduler. */
    GlobalRegionScheduler getGlobalRegionScheduler();

    /** Asynchronous scheduler. */
    AsyncScheduler getAsyncScheduler();

    /** Registered commands. */
    CommandMap getCommandMap();

    /** A chest-like inventory. */
    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
