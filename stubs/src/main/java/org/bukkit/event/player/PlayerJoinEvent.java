// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player has joined; the join message is broadcast after the handlers unless null. */
public final class PlayerJoinEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The listeners of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private Component joinMessage;

    /** The event with the default join message. */
    public PlayerJoinEvent(Player player, Component joinMessage) {
        super(player);
        this.joinMessage = joinMessage;
    }

    /** The join message, or null. */
    public Component joinMessage() {
        return joinMessage;
    }

    /** Sets the join message; null for none. */
    public void joinMessage(Component message) {
        this.joinMessage = message;
    }
}
