// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An entity with health and effects. */
public interface LivingEntity extends Entity {

    /** Adds an effect, replacing one of the same type. */
    boolean addPotionEffect(PotionEffect effect);

    /** Removes the effect of this type. */
    void removePotionEffect(PotionEffectType type);

    /** Whether an effect of this type is active. */
    boolean hasPotionEffect(PotionEffectType type);

    /** Whether other entities push it. */
    boolean isCollidable();

    /** Sets whether other entities push it. */
    void setCollidable(boolean collidable);
}
