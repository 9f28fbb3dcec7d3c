// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.potion;

/** Kinds of effect. */
public final class PotionEffectType {

    /** Blindness. */
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");

    private final String key;

    private PotionEffectType(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
