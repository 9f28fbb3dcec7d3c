// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** The console: every permission; its messages show as {@code [console] text}. */
final class Console implements CommandSender {

    private final Output output;

    Console(Output output) {
        this.output = output;
    }

    @Override
    public void sendMessage(Component message) {
        output.line("[console] ", Text.plain(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
