// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A render target of a size; with no GPU it has no colour or depth texture (null). */
public abstract class RenderTarget {
    public int width;
    public int height;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public GpuTexture getColorTexture() {
        return null;
    }

    public GpuTextureView getColorTextureView() {
        return null;
    }

    public GpuTextureView getDepthTextureView() {
        return null;
    }
}
