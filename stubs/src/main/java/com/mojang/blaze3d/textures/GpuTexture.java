// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.textures;

/** A GPU texture handle; none is ever allocated. */
public abstract class GpuTexture {
}
