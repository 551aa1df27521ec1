// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

/** How a pipeline writes colour: its blend function (null: no blending). */
public record ColorTargetState(BlendFunction blendFunction) {
}
