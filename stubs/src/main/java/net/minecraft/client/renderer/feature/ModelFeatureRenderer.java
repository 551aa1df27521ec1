// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.feature;

/** Draws submitted models. */
public class ModelFeatureRenderer {
    /** The block-breaking overlay of a block being mined (absent: null). */
    public record CrumblingOverlay() {
    }
}
