// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

/** How a render type's geometry is nudged to avoid z-fighting. */
public final class LayeringTransform {
    public static final LayeringTransform NO_LAYERING = new LayeringTransform("no_layering");
    public static final LayeringTransform VIEW_OFFSET_Z_LAYERING = new LayeringTransform("view_offset_z_layering");

    private final String name;

    private LayeringTransform(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
