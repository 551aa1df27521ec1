// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
    private final GpuSampler sampler = new GpuSampler();

    public GpuSampler getClampToEdge(FilterMode filter) {
        return sampler;
    }
}
