package net.lorletix.login.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.login.LoginCore;
import net.lorletix.login.auth.AuthState;

import org.bukkit.entity.Player;

/**
 * Coordinator of the numeric keypad: opens it for players awaiting
 * authentication and keeps track of who is using it, so it can be closed
 * again later.
 */
public final class LoginGui {

    private final LoginCore core;

    /** Open PIN screens by player UUID. */
    private final Map<UUID, KeypadMenu> open = new ConcurrentHashMap<>();

    public LoginGui(LoginCore core) {
        this.core = core;
    }

    /**
     * Opens the keypad that matches the player's current auth state.
     *
     * @param player player to present it to
     */
    public void open(Player player) {
        if (!core.settings().guiAllowed()) {
            return;
        }
        AuthState state = core.auth().state(player);
        // Only players still waiting to authenticate get a keypad.
        if (state == null || !state.pending()) {
            return;
        }
        // A keypad already open, or already scheduled to open, blocks a second one.
        if (open.containsKey(player.getUniqueId())) {
            return;
        }
        if (state.stage() == AuthState.Stage.NEEDS_TWO_FACTOR) {
            // The second factor is typed in chat, not on the keypad.
            core.messages().send(player, "twofactor.prompt", "label", core.labels().label("2fa"));
            return;
        }
        KeypadMenu.Purpose purpose = state.stage() == AuthState.Stage.NEEDS_REGISTER
                ? KeypadMenu.Purpose.REGISTER
                : KeypadMenu.Purpose.LOGIN;
        show(player, new KeypadMenu(core, player, purpose, null));
    }

    /** Opens the second step of registration (repeat the PIN). */
    public void openConfirm(Player player, String firstEntry) {
        // This does not check guiAllowed or an existing entry. It replaces whatever keypad the
        // player had.
        show(player, new KeypadMenu(core, player, KeypadMenu.Purpose.REGISTER_CONFIRM, firstEntry));
    }

    private void show(Player player, KeypadMenu menu) {
        // The menu is recorded before it opens, so isOpen is true during the one-tick delay and
        // open() will not queue a duplicate.
        open.put(player.getUniqueId(), menu);
        // Opened one tick later, on the player's scheduler.
        core.scheduler().entityLater(player, () -> {
            if (player.isOnline()) {
                menu.open();
            }
        }, 1L);
    }

    /**
     * Whether the player has a keypad open.
     *
     * @param uuid player UUID
     * @return <code>true</code> when a keypad is open
     */
    public boolean isOpen(UUID uuid) {
        return open.containsKey(uuid);
    }

    /**
     * Closes the keypad of a player, if one is open.
     *
     * @param uuid player UUID
     */
    public void close(UUID uuid) {
        KeypadMenu menu = open.remove(uuid);
        if (menu == null) {
            return;
        }
        // The entry is removed first, so when onClose calls forget it finds nothing left to
        // remove.
        core.scheduler().entity(menu.viewer(), () -> menu.viewer().closeInventory());
    }

    /** Forgets a menu when it closes at the player's own request. */
    public void forget(UUID uuid) {
        open.remove(uuid);
    }

    /** Closes every open keypad. */
    public void closeAll() {
        // The loop runs over a copy of the keys, because close removes entries while it runs.
        for (UUID uuid : open.keySet().toArray(new UUID[0])) {
            close(uuid);
        }
        open.clear();
    }

    public int size() {
        return open.size();
    }
}
