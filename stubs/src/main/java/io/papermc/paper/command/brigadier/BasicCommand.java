// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

/** A command that takes its arguments as split words. */
public interface BasicCommand {

    /** Runs the command with the words after the label. */
    void execute(CommandSourceStack source, String[] args);

    /** Tab suggestions for the last word of {@code args}. */
    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    /** Whether the sender may see and run the command (by default: has {@link #permission()}). */
    default boolean canUse(CommandSender sender) {
        String permission = permission();
        return permission == null || sender.hasPermission(permission);
    }

    /** Permission needed, or null. */
    default String permission() {
        return null;
    }
}
