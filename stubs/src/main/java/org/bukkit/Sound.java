// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit;

/** The sounds the plugin plays. */
public enum Sound {
    UI_BUTTON_CLICK, BLOCK_NOTE_BLOCK_BASS, ENTITY_VILLAGER_NO, ENTITY_PLAYER_LEVELUP
}
