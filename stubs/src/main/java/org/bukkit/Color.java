// Stand-in for the Paper API's Color: an RGB value with the named colours the plugin uses.
package org.bukkit;

public final class Color {
    public static final Color AQUA = new Color(0x00FFFF);
    public static final Color LIME = new Color(0x00FF00);
    public static final Color ORANGE = new Color(0xFFA500);
    public static final Color FUCHSIA = new Color(0xFF00FF);
    public static final Color YELLOW = new Color(0xFFFF00);
    public static final Color RED = new Color(0xFF0000);
    public static final Color BLUE = new Color(0x0000FF);
    public static final Color WHITE = new Color(0xFFFFFF);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", this.rgb);
    }
}
