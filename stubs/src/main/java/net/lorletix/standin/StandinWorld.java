// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import org.bukkit.Location;
import org.bukkit.World;

/** The one world, {@code world}, with its spawn at 0.5 64 0.5. */
final class StandinWorld implements World {

    private final String name;

    StandinWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }
}
