// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit;

/** Game modes. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
