package net.lorletix.login.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Scatta quando un giocatore diventa autenticato.
 *
 * <p>Si attacca così:
 *
 * <pre>{@code
 * @EventHandler
 * public void onLogin(PlayerAuthenticateEvent event) {
 *     if (event.kind() == PlayerAuthenticateEvent.Kind.PREMIUM) return;
 *     nucleo.sbloccaInventario(event.getPlayer());
 * }
 * }</pre>
 *
 * <p>Non è cancellabile: quando scatta, l'autenticazione è già accaduta.
 * Chi vuole impedire l'accesso lo fa prima, non provando a tornare
 * indietro dopo.
 */
public final class PlayerAuthenticateEvent extends Event {

    /**
     * Bukkit looks up handlers through the static getHandlerList, which must return the same list
     * as getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Kind kind;
    private final boolean firstTime;

    /**
     * The default Event constructor makes this a synchronous event, so it has to be fired on the
     * main server thread.
     */
    public PlayerAuthenticateEvent(Player player, Kind kind, boolean firstTime) {
        this.player = player;
        this.kind = kind;
        this.firstTime = firstTime;
    }

    /** Il giocatore appena autenticato. Non lo si tiene oltre l'evento. */
    public Player getPlayer() {
        return player;
    }

    /** Con quale strada è entrato — vedi {@link Kind}. */
    public Kind kind() {
        return kind;
    }

    /** Se è il primo accesso. */
    public boolean firstTime() {
        return firstTime;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /** Come ha dimostrato di essere lui. */
    public enum Kind {
        PASSWORD, SESSION, DEVICE,
        /**
         * PREMIUM is the kind the listener example in the class comment returns early on, leaving
         * the inventory locked.
         */
        PREMIUM,
        /** Forzato, senza prova. */
        FORCED
    }
}
