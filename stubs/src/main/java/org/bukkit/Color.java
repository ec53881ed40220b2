// Stand-in for the Paper server's API (see README): an RGB colour.
package org.bukkit;

public class Color {
    public static final Color WHITE = fromRGB(255, 255, 255);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    /**
     * Unlike Bukkit, out-of-range components don't throw here.
     */
    public static Color fromRGB(int red, int green, int blue) { return new Color(red << 16 | green << 8 | blue); }

    @Override
    public String toString() { return String.format("#%06X", rgb); }
}
