// Stand-in for FTB Chunks (not served here): only the members this mod calls.
package dev.ftb.mods.ftbchunks.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface Protection {
    Protection EDIT_BLOCK = (player, pos, hand, chunk, entity) -> ProtectionPolicy.CHECK;

    ProtectionPolicy getProtectionPolicy(ServerPlayer player, BlockPos pos, InteractionHand hand, ClaimedChunk chunk, Entity entity);
}
