package net.lorletix.login.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.Locale;

import net.lorletix.login.LoginCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Avvolge gli argomenti grezzi di Brigadier in qualcosa di decente.
 *
 * <p>Brigadier consegna {@code String[]} e basta: qui ci sono gli opzionali,
 * i numeri con valore di riserva, la ricerca dei giocatori e i messaggi di
 * errore, in un posto solo.
 */
public final class CommandCtx {

    private final LoginCore core;
    private final CommandSourceStack source;
    private final String[] args;

    public CommandCtx(LoginCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // A null array becomes empty, so size, has and rest never see null.
        this.args = args == null ? new String[0] : args;
    }

    public LoginCore core() {
        return core;
    }

    public CommandSender sender() {
        return source.getSender();
    }

    /** Il giocatore chiamante, o un fallimento se sulla console non ha senso. */
    public Player player() {
        if (source.getSender() instanceof Player p) {
            return p;
        }
        // Thrown rather than returned, so execute in ShadowCommand sends the player-only message
        // and stops the command.
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    public Player playerOrNull() {
        return source.getSender() instanceof Player p ? p : null;
    }

    public boolean isPlayer() {
        return source.getSender() instanceof Player;
    }

    // --- argomenti ---

    public String[] args() {
        return args;
    }

    public int size() {
        return args.length;
    }

    public boolean has(int index) {
        // Blank arguments count as absent, so str returns null or the fallback for them.
        return index < args.length && !args[index].isBlank();
    }

    public String str(int index) {
        return has(index) ? args[index] : null;
    }

    public String str(int index, String fallback) {
        return has(index) ? args[index] : fallback;
    }

    public String lower(int index, String fallback) {
        String value = str(index, fallback);
        // The fallback may be null, and then the result is null too.
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    /** Tutto da {@code index} in poi, utile per messaggi liberi. */
    public String rest(int index) {
        // Past the end gives an empty string, not an exception; rest(1) of ["say","hi","all"]
        // gives "hi all".
        if (index >= args.length) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(args, index, args.length));
    }

    public int intOr(int index, int fallback) {
        if (!has(index)) {
            return fallback;
        }
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }

    // --- giocatori ---

    /**
     * Trova un giocatore online per nome. Se non c'e', fallisce col messaggio
     * giusto invece di restituire {@code null}.
     */
    public Player onlinePlayer(int index) {
        String name = str(index);
        if (name == null) {
            // A missing argument still fails, with "?" as the name in the message.
            throw fail("command.unknown-player", "name", "?");
        }
        Player p = Bukkit.getPlayerExact(name);
        // An exact name wins; the looser Bukkit lookup runs only when no online name matches
        // exactly.
        if (p == null) {
            p = Bukkit.getPlayer(name);
        }
        if (p == null) {
            throw fail("command.unknown-player", "name", name);
        }
        return p;
    }

    /**
     * Funziona anche per chi non e' online: prima il giocatore connesso, poi
     * quello in cache, infine la ricerca per nome di Bukkit.
     */
    public OfflinePlayer offlinePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        // getOfflinePlayer by name is reached only when the player is neither online nor cached.
        return cached != null ? cached : Bukkit.getOfflinePlayer(name);
    }

    // --- risposte ---

    public void msg(String key, Object... placeholders) {
        core.messages().send(sender(), key, placeholders);
    }

    public void raw(String text, Object... placeholders) {
        core.messages().sendRaw(sender(), text, placeholders);
    }

    /** Crea il fallimento da lanciare: il mittente riceve il messaggio {@code key}. */
    public ShadowCommand.CommandFailure fail(String key, Object... placeholders) {
        return new ShadowCommand.CommandFailure(key, placeholders);
    }

    public boolean permission(String node) {
        return sender().hasPermission(node);
    }

    public void require(String node) {
        if (!sender().hasPermission(node)) {
            throw fail("command.no-permission", "perm", node);
        }
    }
}
