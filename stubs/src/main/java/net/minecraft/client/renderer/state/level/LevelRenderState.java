// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.state.level;

/** The level as extracted for the frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
