// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util;

/** Packed 0xAARRGGBB colors. */
public final class ARGB {
    private ARGB() {
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }
}
