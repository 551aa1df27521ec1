// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

/** How a render type's geometry is nudged to avoid z-fighting. */
public final class LayeringTransform {
    public static final LayeringTransform VIEW_OFFSET_Z_LAYERING = new LayeringTransform();

    private LayeringTransform() {
    }
}
