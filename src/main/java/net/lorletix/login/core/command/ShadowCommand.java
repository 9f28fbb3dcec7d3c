package net.lorletix.login.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.login.LoginCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base per tutti i comandi.
 *
 * <p>Il controllo dei permessi, la restrizione ai soli giocatori, la gestione
 * degli errori e il filtro dei suggerimenti di tab stanno qui una volta sola.
 * Un comando scrive solo cosa fare.
 */
public abstract class ShadowCommand implements BasicCommand {

    protected final LoginCore core;

    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String permission;
    private String description = "";
    private boolean playerOnly;

    protected ShadowCommand(LoginCore core, String name) {
        this.core = core;
        this.name = name;
    }

    protected ShadowCommand aliases(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                // Aliases are stored lowercased; null and blank ones are dropped.
                aliases.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return this;
    }

    protected ShadowCommand permission(String node) {
        this.permission = node;
        return this;
    }

    protected ShadowCommand description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    protected ShadowCommand playerOnly() {
        this.playerOnly = true;
        return this;
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    public String descriptionText() {
        return description;
    }

    public String permission() {
        return permission;
    }

    public boolean canUse(CommandSender sender) {
        // No permission set means everyone may use the command.
        return permission == null || sender.hasPermission(permission);
    }

    /**
     * Il vero corpo del comando. Qui non serve controllare i permessi: se il
     * mittente non li ha, questo metodo non viene nemmeno chiamato.
     */
    protected abstract void run(CommandCtx ctx);

    /**
     * Suggerimenti di tabulazione per l'argomento {@code index};
     * {@code partial} e' la parola che si sta completando.
     *
     * <p>Non serve filtrare per cio' che e' gia' stato digitato: il filtro lo
     * fa {@link #suggest}.
     */
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }

    /**
     * Punto d'ingresso dell'esecuzione: permessi, restrizione ai giocatori e
     * gestione degli errori, poi {@link #run}.
     */
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();

        // The player-only check comes first, so the console gets that message even if it also
        // lacks the permission.
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }

        CommandCtx ctx = new CommandCtx(core, source, args);
        try {
            run(ctx);
        } catch (CommandFailure expected) {
            // Fallimento previsto (un argomento sbagliato, un giocatore
            // inesistente): messaggio specifico, niente segnalazione.
            if (expected.messageKey() != null) {
                // A failure with a null key ends the command without any message.
                core.messages().send(sender, expected.messageKey(), expected.placeholders());
            }
        } catch (Exception unexpected) {
            // Bug vero: si segnala e al mittente va l'ID con un messaggio generico.
            String id = core.errors().report(unexpected, "command:" + name);
            // Only Exception is caught; an Error still propagates to the caller.
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        // Without the permission complete is never called and the list is empty.
        if (permission != null && !source.getSender().hasPermission(permission)) {
            return List.of();
        }
        // The word being completed is always the last argument; with no arguments the index is 0
        // and the partial text empty. For ["add","St"] the index is 1 and partial is "St".
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            // complete gets a fresh context over the same arguments, including the partial last
            // one.
            List<String> raw = complete(new CommandCtx(core, source, args), index, partial);
            if (raw.isEmpty()) {
                return raw;
            }
            // Tengo solo cio' che inizia con quanto gia' digitato.
            String lower = partial.toLowerCase(Locale.ROOT);
            List<String> shown = new ArrayList<>(raw.size());
            for (String candidate : raw) {
                // Case-insensitive prefix match: "st" keeps "Steve" and "STONE"; null candidates
                // are dropped.
                if (candidate != null && candidate.toLowerCase(Locale.ROOT).startsWith(lower)) {
                    shown.add(candidate);
                }
            }
            return shown;
        } catch (Exception ignored) {
            // Un errore nei suggerimenti non deve arrivare al client.
            return List.of();
        }
    }

    /**
     * Fallimento previsto del comando. Si crea con {@link CommandCtx#fail}.
     */
    public static final class CommandFailure extends RuntimeException {

        private final String messageKey;
        private final Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // No cause, suppression off and no stack trace: the failure is an expected outcome, so
            // throwing it stays cheap.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            this.placeholders = placeholders;
        }

        public String messageKey() {
            return messageKey;
        }

        public Object[] placeholders() {
            return placeholders;
        }
    }
}
