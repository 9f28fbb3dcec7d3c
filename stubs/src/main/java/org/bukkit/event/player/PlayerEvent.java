// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {

    private final Player player;

    /** A synchronous player event. */
    protected PlayerEvent(Player player) {
        this(player, false);
    }

    /** A player event, synchronous or not. */
    protected PlayerEvent(Player player, boolean async) {
        super(async);
        this.player = player;
    }

    /** The player. */
    public final Player getPlayer() {
        return player;
    }
}
