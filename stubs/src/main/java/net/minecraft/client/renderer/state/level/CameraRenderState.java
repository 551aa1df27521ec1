// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.phys.Vec3;

/** The camera as extracted for the frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final FogData fogData = new FogData();
}
