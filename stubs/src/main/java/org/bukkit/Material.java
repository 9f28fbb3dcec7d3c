// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit;

import java.util.Locale;

/** Item types: those the code and the bundled menus use, and a few common ones for menus and tests. */
public enum Material {
    AIR,
    PAPER, BOOK, WRITABLE_BOOK, NAME_TAG, CLOCK, COMPASS, BARRIER, ARROW, SPECTRAL_ARROW,
    OAK_SIGN, PLAYER_HEAD, ENDER_PEARL, ENDER_EYE, TRIPWIRE_HOOK, LEVER, REDSTONE, EMERALD, DIAMOND,
    GOLD_INGOT, IRON_INGOT, STONE, DIRT, BREAD, DIAMOND_SWORD, IRON_SWORD, SHIELD, TORCH,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    PINK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE,
    CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE,
    BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE, GLASS_PANE,
    WHITE_CONCRETE, ORANGE_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE, GREEN_CONCRETE, CYAN_CONCRETE,
    LIGHT_BLUE_CONCRETE, BLUE_CONCRETE, PURPLE_CONCRETE, RED_CONCRETE, GRAY_CONCRETE, BLACK_CONCRETE,
    WHITE_WOOL, RED_WOOL, LIME_WOOL, GREEN_WOOL, GRAY_WOOL,
    RED_DYE, LIME_DYE, GREEN_DYE, GRAY_DYE;

    /** Whether this is the empty item. */
    public boolean isAir() {
        return this == AIR;
    }

    /**
     * The type named {@code name} (case ignored, an optional {@code minecraft:} prefix, spaces as
     * underscores), or null.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
