// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

/** How much each block face is shaded by its direction. */
public record CardinalLighting(float down, float up, float northSouth, float westEast) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.6F);
}
