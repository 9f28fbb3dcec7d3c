// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A player chats; fired off the main thread. Cancelling keeps the message from everyone. */
public final class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private boolean cancelled;
    private Component message;

    /** The event for one chat line. */
    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.message = message;
    }

    /** The message. */
    public Component message() {
        return message;
    }

    /** Replaces the message. */
    public void message(Component message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The listeners of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
