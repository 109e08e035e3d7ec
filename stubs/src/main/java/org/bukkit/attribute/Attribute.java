/* Stand-in for the Paper API (not Paper): the player attributes the stand-in has, with their base values. */
package org.bukkit.attribute;

public enum Attribute {
    GRAVITY(0.08), MAX_HEALTH(20), SAFE_FALL_DISTANCE(3);

    private final double base;

    Attribute(double base) { this.base = base; }

    public double base() { return base; }
}
