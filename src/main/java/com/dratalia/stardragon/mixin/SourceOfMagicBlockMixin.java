/*
 * Adds a star particle for players standing in the star variant of the source of magic block. It
 * runs after the block's own entityInside logic. It resolves the multi-block's root block entity,
 * then checks that the source applies to the player's dragon state and is not empty. Each call
 * that passes these checks spawns one particle near the player.
 */
package com.dratalia.stardragon.mixin;

import by.dragonsurvivalteam.dragonsurvival.common.blocks.SourceOfMagicBlock;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.server.tileentity.SourceOfMagicBlockEntity;
import by.dragonsurvivalteam.dragonsurvival.server.tileentity.SourceOfMagicPlaceholder;

import com.dratalia.stardragon.init.ModParticles;
import com.dratalia.stardragon.init.StarDragonModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SourceOfMagicBlock.class)
public class SourceOfMagicBlockMixin {

    @Inject(method = "entityInside", at = @At("TAIL"), remap = false)
    private void star_dragon$addStarParticle(BlockState state, Level level, BlockPos position,
            Entity entity, InsideBlockEffectApplier applier, boolean flag, CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;
        // Other source of magic blocks keep only their own behavior.
        if (state.getBlock() != StarDragonModBlocks.STAR_SOURCE_OF_MAGIC.get()) return;

        // At runtime this mixin instance is the SourceOfMagicBlock, and the cast through Object
        // lets it compile.
        var self = (SourceOfMagicBlock) (Object) this;

        BlockPos sourcePosition = position;

        // Placeholder parts of the multi-block point to the root block entity
        if (level.getBlockEntity(position) instanceof SourceOfMagicPlaceholder placeholder) {
            sourcePosition = placeholder.rootPos;
        }

        SourceOfMagicBlockEntity source = self.getSource(level, sourcePosition);
        if (source == null) return;

        DragonStateHandler handler = DragonStateProvider.getData(player);
        if (!source.isApplicableFor(handler)) return;

        if (self.isMagic(state) && !source.isEmpty()) {
            // No particle once the player's magicSource value is above 200.
            if (handler.magicSource > 200) {
                return;
            }
            RandomSource random = player.getRandom();
            // The X and Z offsets fall between -1 and 1 around the player, half a block above its
            // feet, with zero velocity.
            player.level().addParticle(
                    ModParticles.SKY_BEACON.get(),
                    player.getX() + random.nextDouble() * 2 - 1,
                    player.getY() + 0.5,
                    player.getZ() + random.nextDouble() * 2 - 1,
                    0, 0, 0
            );
        }
    }
}
