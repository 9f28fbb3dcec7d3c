// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.command;

/** Registered commands by label. */
public interface CommandMap {

    /** The command under this label (lower case, plain or {@code plugin:label}), or null. */
    Command getCommand(String label);
}
