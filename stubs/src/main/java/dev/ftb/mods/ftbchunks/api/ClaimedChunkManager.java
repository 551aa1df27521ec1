// Stand-in for FTB Chunks (not served here): only the members this mod calls.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public interface ClaimedChunkManager {
    boolean shouldPreventInteraction(Entity actor, InteractionHand hand, BlockPos pos, Protection protection, Entity targetEntity);

    // Null when the chunk is not claimed.
    ClaimedChunk getChunk(ChunkDimPos pos);
}
