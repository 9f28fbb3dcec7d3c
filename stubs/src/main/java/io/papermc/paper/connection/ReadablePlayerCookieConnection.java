// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.connection;

import java.util.concurrent.CompletableFuture;

import org.bukkit.NamespacedKey;

/** A connection whose client cookies can be read. */
public interface ReadablePlayerCookieConnection {

    /** The cookie's bytes, or null if the client has none under this key. */
    CompletableFuture<byte[]> retrieveCookie(NamespacedKey key);
}
