/* Stand-in for the Paper API (not Paper): the effect types the stand-in knows. */
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, SLOWNESS, JUMP_BOOST, LEVITATION, SLOW_FALLING, REGENERATION, RESISTANCE, NIGHT_VISION,
    INVISIBILITY, BLINDNESS, POISON
}
