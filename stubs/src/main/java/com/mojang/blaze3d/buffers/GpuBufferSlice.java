// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
