// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.player;

import io.papermc.paper.connection.ReadablePlayerCookieConnection;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired off the main thread before a player is let in; a listener may refuse him. */
public final class AsyncPlayerPreLoginEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The listeners of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /** Outcome of the pre-login. */
    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }

    private final String name;
    private final InetAddress address;
    private final InetAddress rawAddress;
    private final UUID uniqueId;
    private final ReadablePlayerCookieConnection connection;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    /** The event for one connection attempt. */
    public AsyncPlayerPreLoginEvent(String name, InetAddress address, InetAddress rawAddress, UUID uniqueId,
                                    ReadablePlayerCookieConnection connection) {
        super(true);
        this.name = name;
        this.address = address;
        this.rawAddress = rawAddress;
        this.uniqueId = uniqueId;
        this.connection = connection;
    }

    /** Player name. */
    public String getName() {
        return name;
    }

    /** Player address (as forwarded by a proxy, when there is one). */
    public InetAddress getAddress() {
        return address;
    }

    /** Address of the connection itself. */
    public InetAddress getRawAddress() {
        return rawAddress;
    }

    /** Player UUID. */
    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The connection, to read cookies from. */
    public ReadablePlayerCookieConnection getConnection() {
        return connection;
    }

    /** Current outcome. */
    public Result getLoginResult() {
        return result;
    }

    /** Kick message when refused. */
    public Component kickMessage() {
        return message;
    }

    /** Refuses the player with a message. */
    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    /** Lets the player in. */
    public void allow() {
        this.result = Result.ALLOWED;
        this.message = Component.empty();
    }
}
