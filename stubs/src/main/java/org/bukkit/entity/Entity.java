// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;

/** Something in a world. */
public interface Entity {

    /** UUID. */
    UUID getUniqueId();

    /** Name. */
    String getName();

    /** Current position (a copy). */
    Location getLocation();

    /** Current world. */
    World getWorld();

    /** Moves the entity; completes with true when it moved. */
    CompletableFuture<Boolean> teleportAsync(Location location);

    /** The scheduler that runs tasks while this entity exists. */
    EntityScheduler getScheduler();

    /** Whether damage is ignored. */
    boolean isInvulnerable();

    /** Sets whether damage is ignored. */
    void setInvulnerable(boolean flag);
}
