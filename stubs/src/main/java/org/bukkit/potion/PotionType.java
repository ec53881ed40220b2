// Stand-in for the Paper server's API (see README): the kinds of potion, each with the effects it gives.
package org.bukkit.potion;

import java.util.List;

/**
 * Only a few of Bukkit's potion types exist here.
 */
public enum PotionType {
    WATER,
    SWIFTNESS(new PotionEffect("SPEED", 3600, 0)),
    STRENGTH(new PotionEffect("STRENGTH", 3600, 0)),
    REGENERATION(new PotionEffect("REGENERATION", 900, 0)),
    FIRE_RESISTANCE(new PotionEffect("FIRE_RESISTANCE", 3600, 0));

    private final List<PotionEffect> effects;

    PotionType(PotionEffect... effects) { this.effects = List.of(effects); }

    public List<PotionEffect> getPotionEffects() { return effects; }
}
