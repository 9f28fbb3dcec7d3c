package net.lorletix.login.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * Accesso in sola lettura allo stato del login, per gli altri plugin.
 *
 * <p>Si prende così:
 * <pre>{@code
 * RegisteredServiceProvider<ShadowLoginAPI> reg = Bukkit.getServicesManager()
 *         .getRegistration(ShadowLoginAPI.class);
 * ShadowLoginAPI api = reg != null ? reg.getProvider() : null;
 * if (api != null && !api.authenticated(player)) { ... }
 * }</pre>
 *
 * <p>Solo letture e nessuna azione. A login spento, le domande
 * sull'autenticazione rispondono sempre "sì".
 *
 * <p>Le letture che toccano l'archivio ({@link #hasAccount},
 * {@link #accountCount}) si completano su un altro thread.
 */
public interface ShadowLoginAPI {

    /** Versione di questa interfaccia. */
    int apiVersion();

    /** Versione del plugin che risponde. */
    String pluginVersion();

    /** {@code false} quando il login è spento e tutti passano liberi. */
    boolean managingLogin();

    /** Se il giocatore ha già l'accesso, con qualunque mezzo. */
    boolean authenticated(Player player);

    /** Come sopra, a partire da un uuid. */
    boolean authenticated(UUID uuid);

    /** Se il giocatore sta ancora aspettando di entrare. */
    boolean pending(Player player);

    /** Da quanto aspetta, o zero se non aspetta. */
    long waitingMillis(Player player);

    /** Quanti stanno aspettando adesso. */
    int waitingCount();

    /** Se il nome ha un account registrato. */
    CompletableFuture<Boolean> hasAccount(String name);

    /** Quanti account ci sono in tutto. */
    CompletableFuture<Integer> accountCount();
}
