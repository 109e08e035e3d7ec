/* Stand-in for the Paper API (not Paper): one firework burst. */
package org.bukkit;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private FireworkEffect() {}

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        public Builder with(Type type) { return this; }
        public Builder withColor(Color... colors) { return this; }
        public Builder withFade(Color... colors) { return this; }
        public Builder trail(boolean trail) { return this; }
        public Builder flicker(boolean flicker) { return this; }
        public FireworkEffect build() { return new FireworkEffect(); }
    }
}
