// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a command. */
public interface CommandSourceStack {

    /** The sender (a player or the console). */
    CommandSender getSender();
}
