// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player is leaving; the quit message is broadcast after the handlers unless null. */
public final class PlayerQuitEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The listeners of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private Component quitMessage;

    /** The event with the default quit message. */
    public PlayerQuitEvent(Player player, Component quitMessage) {
        super(player);
        this.quitMessage = quitMessage;
    }

    /** The quit message, or null. */
    public Component quitMessage() {
        return quitMessage;
    }

    /** Sets the quit message; null for none. */
    public void quitMessage(Component message) {
        this.quitMessage = message;
    }
}
