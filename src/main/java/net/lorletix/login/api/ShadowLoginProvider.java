/*
 * Answers other plugins' read-only questions by delegating each call to the live LoginCore and its
 * auth state map. While login management is off, both authentication checks answer true and
 * pending answers false. Account lookups hand back a future at once and complete it inside a task
 * given to the core's scheduler, turning a missing archive or any thrown failure into false or
 * zero.
 */
package net.lorletix.login.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.login.LoginCore;
import net.lorletix.login.auth.AuthState;
import net.lorletix.login.auth.IdentityPolicy;

import org.bukkit.entity.Player;

/** L'implementazione, legata al nucleo vivo. Vedi {@link ShadowLoginAPI}. */
public final class ShadowLoginProvider implements ShadowLoginAPI {

    private final LoginCore core;

    public ShadowLoginProvider(LoginCore core) {
        this.core = core;
    }

    @Override
    public int apiVersion() {
        return 1;
    }

    @Override
    public String pluginVersion() {
        return core.version();
    }

    @Override
    public boolean managingLogin() {
        return core.enabled();
    }

    @Override
    public boolean authenticated(Player player) {
        return !core.enabled() || core.auth().authenticated(player);
    }

    @Override
    public boolean authenticated(UUID uuid) {
        if (!core.enabled()) return true;
        if (uuid == null) return false;
        // A uuid with no entry in the state map counts as not authenticated.
        AuthState state = core.auth().states().get(uuid);
        return state != null && state.authenticated();
    }

    @Override
    public boolean pending(Player player) {
        return core.enabled() && core.auth().pending(player);
    }

    @Override
    public long waitingMillis(Player player) {
        AuthState state = core.auth().state(player);
        // Zero when the player has no state or is no longer pending; otherwise the wait is
        // measured against the current clock.
        return state == null || !state.pending() ? 0 : state.waitingMillis(System.currentTimeMillis());
    }

    @Override
    public int waitingCount() {
        int n = 0;
        // Counts every pending state in the map, one per entry.
        for (AuthState state : core.auth().states().values()) if (state.pending()) n++;
        return n;
    }

    @Override
    public CompletableFuture<Boolean> hasAccount(String name) {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        // Blank names and a missing archive are answered on the calling thread, without scheduling
        // anything.
        if (name == null || name.isBlank() || core.accounts() == null) {
            answer.complete(false);
            return answer;
        }
        core.scheduler().async(() -> {
            try {
                // The lookup runs on the normalized name, and any non-empty result means the
                // account exists.
                answer.complete(!core.accounts().findByName(IdentityPolicy.normalize(name)).isEmpty());
            } catch (Throwable failure) {
                answer.complete(false); // un errore del database non è un "sì"
            }
        });
        return answer;
    }

    @Override
    public CompletableFuture<Integer> accountCount() {
        CompletableFuture<Integer> answer = new CompletableFuture<>();
        if (core.accounts() == null) {
            answer.complete(0);
            return answer;
        }
        core.scheduler().async(() -> {
            try {
                answer.complete(core.accounts().count());
            } catch (Throwable failure) {
                // As above, a database failure is reported as zero accounts.
                answer.complete(0);
            }
        });
        return answer;
    }
}
