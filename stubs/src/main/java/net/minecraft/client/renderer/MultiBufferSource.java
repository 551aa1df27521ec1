// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Hands out a vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Hands out a fresh vertex sink per render type; ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new BufferBuilder();
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
