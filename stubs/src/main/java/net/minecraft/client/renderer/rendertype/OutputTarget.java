// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

/** The render target a render type draws into. */
public final class OutputTarget {
    public static final OutputTarget MAIN_TARGET = new OutputTarget();

    private OutputTarget() {
    }
}
