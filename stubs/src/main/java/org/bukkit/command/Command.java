// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.command;

/** A registered command, as the command map answers it. */
public abstract class Command {

    private final String name;
    private final String label;

    /** A command with its name and the label it is registered under. */
    protected Command(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /** Its name. */
    public String getName() {
        return name;
    }

    /** The label it is registered under (the namespaced one, {@code plugin:name}). */
    public String getLabel() {
        return label;
    }
}
