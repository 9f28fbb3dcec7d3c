// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.plugin;

/** Priority of a service provider; the highest is handed out. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
