// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Per-draw transform uniforms; each write returns a slice of a buffer that reaches no GPU. */
public class DynamicUniforms {
    private static final int TRANSFORM_SIZE = 160;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4f colorModulator, Vector3f modelOffset, Matrix4f textureMatrix) {
        return new GpuBuffer(GpuBuffer.USAGE_UNIFORM, TRANSFORM_SIZE).slice();
    }
}
