/* Stand-in for the Paper API (not Paper): an active effect with its remaining ticks. */
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;

    public PotionEffect(PotionEffectType type, int duration) { this.type = type; this.duration = duration; }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
}
