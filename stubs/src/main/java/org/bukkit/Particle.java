// Stand-in for the Paper API's Particle: the dust particle and its options.
package org.bukkit;

public enum Particle {
    DUST;

    public static final class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return this.color;
        }

        public float getSize() {
            return this.size;
        }
    }
}
