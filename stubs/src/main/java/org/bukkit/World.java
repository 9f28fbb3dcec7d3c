// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit;

/** A world. */
public interface World {

    /** Its name. */
    String getName();

    /** Where new players appear. */
    Location getSpawnLocation();
}
