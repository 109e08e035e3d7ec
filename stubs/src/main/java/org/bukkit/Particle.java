/* Stand-in for the Paper API (not Paper): the particles the plugin spawns. */
package org.bukkit;

public enum Particle {
    TOTEM_OF_UNDYING, END_ROD, ELECTRIC_SPARK, DUST, CLOUD;

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        public DustOptions(Color color, float size) {}
    }
}
