// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.potion;

/** An effect on a living entity. */
public final class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /**
     * An effect; {@code duration} in ticks, -1 for ever; amplifier 0 is level I. The display flags
     * (ambient glow, particles, icon) change nothing the console shows.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    /** The kind. */
    public PotionEffectType getType() {
        return type;
    }

    /** Ticks, -1 for ever. */
    public int getDuration() {
        return duration;
    }

    /** Amplifier. */
    public int getAmplifier() {
        return amplifier;
    }
}
