// Stand-in for the Paper server's API (see README): an effect on a player: its type, length in ticks and strength.
package org.bukkit.potion;

/**
 * Types are plain names here, not Bukkit's PotionEffectType.
 */
public class PotionEffect {
    private final String type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(String type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    @Override
    public String toString() { return type + " " + (amplifier + 1) + " (" + duration + " ticks)"; }
}
