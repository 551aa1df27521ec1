// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;

/** What a block entity renderer extracted from its block entity for one frame. */
public class BlockEntityRenderState {
    public BlockPos blockPos = new BlockPos(0, 0, 0);
}
