// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Who runs a command: a player or the console. */
public interface CommandSender extends Audience {

    /** Shows a message to this sender. */
    @Override
    void sendMessage(Component message);

    /** The sender's name ({@code CONSOLE} for the console). */
    String getName();

    /** Whether the sender has a permission. */
    boolean hasPermission(String permission);

    /** Whether the sender is an operator. */
    boolean isOp();
}
