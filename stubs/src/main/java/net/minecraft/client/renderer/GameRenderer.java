// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;

/** Owns the main camera and the frame's render state; draws nothing. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** The frame state, with the camera extracted as it is now. */
    public GameRenderState getGameRenderState() {
        gameRenderState.levelRenderState.cameraRenderState.pos = mainCamera.position();
        return gameRenderState;
    }
}
