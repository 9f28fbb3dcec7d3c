/*
 * Keeps a PIN in an in-memory buffer that digit clicks extend, the erase button shortens and
 * confirm hands to the auth flow. Each slot, material and text comes from the "keypad" layout,
 * with a built-in default for each. The purpose picks the title and what confirm does: LOGIN logs
 * in, REGISTER opens a second REGISTER_CONFIRM keypad through core.gui() carrying the first PIN,
 * and REGISTER_CONFIRM compares the two before registering. Closing the menu empties the buffer
 * and asks core.gui() to forget the player.
 */
package net.lorletix.login.gui;

import net.kyori.adventure.text.Component;
import net.lorletix.login.LoginCore;
import net.lorletix.login.auth.AuthState;
import net.lorletix.login.core.gui.ItemBuilder;
import net.lorletix.login.core.gui.Menu;
import net.lorletix.login.core.gui.MenuLayout;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Keypad menu: a grid of digits to compose the numeric PIN with the mouse
 * instead of typing it in chat.
 *
 * <p>The same screen serves three purposes depending on where the player is
 * in the auth flow: login, first registration and confirmation of the
 * registration. The PIN is only ever shown as dots, and it is kept here, in
 * memory, until it is handed to the auth flow.
 */
public final class KeypadMenu extends Menu {

    /** Purpose of the open keypad. */
    public enum Purpose { LOGIN, REGISTER, REGISTER_CONFIRM }

    private final LoginCore core;
    private final MenuLayout layout;
    private final Purpose purpose;

    /** First PIN typed in when confirming the registration. */
    private final String firstEntry;

    /** PIN being composed. */
    private final StringBuilder typed = new StringBuilder();

    /**
     * LoginGui passes a null firstEntry for LOGIN and REGISTER, and only openConfirm supplies one,
     * for REGISTER_CONFIRM.
     */
    public KeypadMenu(LoginCore core, Player viewer, Purpose purpose, String firstEntry) {
        super(core, viewer);
        this.core = core;
        this.purpose = purpose;
        this.firstEntry = firstEntry;
        this.layout = core.layout("keypad");
    }

    @Override
    protected Component title() {
        String key = switch (purpose) {
            case LOGIN -> "title-login";
            case REGISTER -> "title-register";
            case REGISTER_CONFIRM -> "title-confirm";
        };
        // The second switch supplies the fallback title text used when the layout has no entry
        // under the chosen key.
        return layout.component(key, switch (purpose) {
            case LOGIN -> "&8Accesso";
            case REGISTER -> "&8Scegli il PIN";
            case REGISTER_CONFIRM -> "&8Ripeti il PIN";
        });
    }

    @Override
    protected int rows() {
        // Without a "rows" entry the menu has 5 rows.
        return layout.rows("rows", 5);
    }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));

        // Display of the PIN.
        set(layout.slot("display.slot", 4), ItemBuilder.of(layout.material("display.material", Material.PAPER))
                .name(layout.component("display.name", "&f&l<pin>", "pin", dots()))
                .lore(layout.lore("display.lore", "len", String.valueOf(typed.length()),
                        "need", String.valueOf(core.settings().pinLength())))
                .hideAll().build());

        // Digits 1-9 and 0.
        int[] digitSlots = {
                layout.slot("digits.1", 10), layout.slot("digits.2", 11), layout.slot("digits.3", 12),
                layout.slot("digits.4", 19), layout.slot("digits.5", 20), layout.slot("digits.6", 21),
                layout.slot("digits.7", 28), layout.slot("digits.8", 29), layout.slot("digits.9", 30),
                layout.slot("digits.0", 38)
        };
        // The ten slots are listed 1 to 9 and then 0, so the loop index maps onto the digits in
        // that order.
        for (int i = 0; i < digitSlots.length; i++) {
            // (i + 1) % 10 gives 1 to 9 for indexes 0 to 8 and 0 for index 9; the item amount uses
            // Math.max(1, digit) so the zero key still shows a single item.
            int digit = (i + 1) % 10;
            set(digitSlots[i], ItemBuilder.of(layout.material("digits.material",
                            Material.LIGHT_GRAY_STAINED_GLASS_PANE), Math.max(1, digit))
                    .name(layout.component("digits.name", "&e&l<digit>", "digit", String.valueOf(digit)))
                    .hideAll().build(), event -> type(digit));
        }

        // Erase.
        set(layout.slot("erase.slot", 37), ItemBuilder.of(layout.material("erase.material", Material.RED_CONCRETE))
                        .name(layout.component("erase.name", "&c&lCancella"))
                        .hideAll().build(),
                event -> erase());

        // Confirm.
        set(layout.slot("confirm.slot", 39), ItemBuilder.of(layout.material("confirm.material", Material.LIME_CONCRETE))
                        .name(layout.component("confirm.name", "&a&lConferma"))
                        .hideAll().build(),
                event -> confirm());

        // Fallback: close the keypad and type in chat instead.
        if (layout.bool("chat.enabled", true) && core.settings().chatAllowed()) {
            set(layout.slot("chat.slot", 41), ItemBuilder.of(layout.material("chat.material", Material.OAK_SIGN))
                            .name(layout.component("chat.name", "&7Scrivi in chat"))
                            .lore(layout.lore("chat.lore", "label",
                                    core.labels().label(purpose == Purpose.LOGIN ? "login" : "register")))
                            .hideAll().build(),
                    event -> {
                        close();
                        AuthState state = core.auth().state(viewer);
                        // A null state means auth no longer tracks the player, so no chat prompt
                        // is sent.
                        if (state != null) {
                            core.auth().prompt(viewer, state);
                        }
                    });
        }
    }

    /** PIN rendered as dots. */
    private String dots() {
        // The placeholder from the layout appears while nothing is typed; otherwise there is one
        // filled circle per digit, so the PIN itself is never rendered.
        if (typed.isEmpty()) {
            return layout.string("display.empty", "&7- - - - - -");
        }
        return "\u25CF".repeat(typed.length());
    }

    private void type(int digit) {
        // Once the buffer holds pinLength digits, further digits are refused with error feedback
        // instead of being appended.
        if (typed.length() >= core.settings().pinLength()) {
            error();
            return;
        }
        typed.append(digit);
        click();
        // With pinLength 4 and "confirm.automatic" left at its default of true, the fourth digit
        // submits at once; otherwise the menu is only redrawn.
        if (typed.length() >= core.settings().pinLength()
                && layout.bool("confirm.automatic", true)) {
            confirm();
        } else {
            refresh();
        }
    }

    private void erase() {
        // Erasing with an empty buffer does nothing and gives no click sound.
        if (typed.isEmpty()) {
            return;
        }
        typed.setLength(typed.length() - 1);
        click();
        refresh();
    }

    private void confirm() {
        String pin = typed.toString();
        // The buffer is cleared before the length check, so a too-short PIN is thrown away and the
        // player has to start again.
        typed.setLength(0);
        if (pin.length() < core.settings().pinLength()) {
            error();
            core.messages().send(viewer, "gui.too-short",
                    "need", String.valueOf(core.settings().pinLength()));
            refresh();
            return;
        }
        switch (purpose) {
            case LOGIN -> {
                close();
                core.auth().login(viewer, pin);
            }
            case REGISTER -> {
                // First entry: ask to repeat it before committing.
                close();
                core.gui().openConfirm(viewer, pin);
            }
            case REGISTER_CONFIRM -> {
                close();
                // On a mismatch, core.gui().open chooses the keypad again from the auth state, so
                // a player who still has to register gets a fresh REGISTER keypad.
                if (!pin.equals(firstEntry)) {
                    core.messages().send(viewer, "register.mismatch");
                    core.gui().open(viewer);
                    return;
                }
                // The two entries are already known to match, so the same PIN is passed in both
                // positions.
                core.auth().register(viewer, pin, pin);
            }
        }
    }

    @Override
    public void onClose() {
        // Clear the typed PIN together with the menu.
        typed.setLength(0);
        // Removing the entry matters because LoginGui.open returns early while a player is still
        // listed, and would otherwise never show the keypad again.
        core.gui().forget(viewer.getUniqueId());
    }
}
