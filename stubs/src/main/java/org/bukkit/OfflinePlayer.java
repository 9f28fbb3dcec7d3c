// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer {

    /** Name, or null if unknown. */
    String getName();

    /** UUID. */
    UUID getUniqueId();

    /** Whether the player is online now. */
    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}
