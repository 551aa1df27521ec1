// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

/** A render pass that takes its state and draw calls and draws nothing. */
public class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBufferSlice value) {
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
    }

    @Override
    public void close() {
    }
}
