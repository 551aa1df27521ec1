// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Everything extracted for drawing one frame. */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
