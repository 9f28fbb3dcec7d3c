// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

/** Registrar handed to the lifecycle {@code COMMANDS} event. */
public interface Commands {

    /**
     * Registers a command under {@code label}, its aliases and {@code <plugin>:<label>}. Returns
     * the labels that point at it (a label another plugin took first is left out).
     */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand command);
}
