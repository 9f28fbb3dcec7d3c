/*
 * Adapts each configured player command to the shared command framework. There is one instance per
 * Kind, registered with its name, aliases and description and limited to players, and run forwards
 * to the matching AuthCommands method reached through the core. Tab completion offers subcommand
 * words only for the first argument of the 2fa and remember commands.
 */
package net.lorletix.login.command;

import java.util.List;

import net.lorletix.login.LoginCore;
import net.lorletix.login.core.command.CommandCtx;
import net.lorletix.login.core.command.ShadowCommand;

import org.bukkit.entity.Player;

/** Comando del giocatore (/login, /register...). */
public final class PlayerCommand extends ShadowCommand {

    /**
     * Selects which AuthCommands method run forwards to.
     */
    public enum Kind {LOGIN, REGISTER, CHANGE_PASSWORD, LOGOUT, TWO_FACTOR, RECOVER, MENU, REMEMBER}

    private final LoginCore login;
    private final Kind kind;

    public PlayerCommand(LoginCore core, Kind kind, String name, List<String> aliases, String description) {
        super(core, name);
        this.login = core;
        this.kind = kind;
        aliases(aliases.toArray(new String[0]));
        description(description);
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        String[] args = ctx.args();
        // LOGOUT and MENU ignore the arguments.
        switch (kind) {
            case LOGIN -> login.commands().login(player, args);
            case REGISTER -> login.commands().register(player, args);
            case CHANGE_PASSWORD -> login.commands().changePassword(player, args);
            case LOGOUT -> login.commands().logout(player);
            case TWO_FACTOR -> login.commands().twoFactor(player, args);
            case RECOVER -> login.commands().recover(player, args);
            case MENU -> login.commands().openMenu(player);
            case REMEMBER -> login.commands().remember(player, args);
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only index zero gets suggestions, and partial is not used to filter them.
        if (index > 0) return List.of();
        if (kind == Kind.TWO_FACTOR) return List.of("enable", "confirm", "disable");
        if (kind == Kind.REMEMBER) return List.of("status", "forget");
        return List.of();
    }
}
