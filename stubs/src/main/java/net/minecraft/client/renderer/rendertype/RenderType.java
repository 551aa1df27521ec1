// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

/** A named way of drawing (a render setup). */
public class RenderType {
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name);
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
