/* Stand-in for the Paper API (not Paper): an RGB colour. */
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF), RED = fromRGB(0xFF0000), ORANGE = fromRGB(0xFFA500),
            YELLOW = fromRGB(0xFFFF00), LIME = fromRGB(0x00FF00), GREEN = fromRGB(0x008000),
            AQUA = fromRGB(0x00FFFF), BLUE = fromRGB(0x0000FF), PURPLE = fromRGB(0x800080),
            FUCHSIA = fromRGB(0xFF00FF);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if ((rgb & 0xFF000000) != 0) throw new IllegalArgumentException("not an RGB colour: " + rgb);
        return new Color(rgb);
    }

    public int asRGB() { return rgb; }
}
