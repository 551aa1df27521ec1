/*
 * Replaces the background texture of the source of magic screen when its block is the star source
 * of magic. It changes the first Identifier stored in extractBackground. It picks the filled
 * texture while the block entity's current duration is above zero and the empty one otherwise.
 * Other blocks keep the original texture.
 */
package com.dratalia.stardragon.mixin;

import by.dragonsurvivalteam.dragonsurvival.client.gui.screens.SourceOfMagicScreen;
import by.dragonsurvivalteam.dragonsurvival.server.containers.SourceOfMagicContainer;

import com.dratalia.stardragon.init.StarDragonModBlocks;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(SourceOfMagicScreen.class)
public class SourceOfMagicScreenMixin {

    private static final Identifier STAR_MAIN = Identifier.fromNamespaceAndPath("star_dragon", "textures/gui/source_of_magic/star_source_of_magic_0.png");
    private static final Identifier STAR_FILLED = Identifier.fromNamespaceAndPath("star_dragon", "textures/gui/source_of_magic/star_source_of_magic_1.png");

    @ModifyVariable(method = "extractBackground", at = @At(value = "STORE", ordinal = 0), remap = false)
    private Identifier star_dragon$provideStarTexture(Identifier original) {
        SourceOfMagicContainer menu = ((SourceOfMagicScreen) (Object) this).getMenu();

        Block block = menu.blockEntity.getBlockState().getBlock();

        if (block != StarDragonModBlocks.STAR_SOURCE_OF_MAGIC.get()) {
            return original;
        }

        boolean hasItem = menu.blockEntity.getCurrentDuration() > 0;
        return hasItem ? STAR_FILLED : STAR_MAIN;
    }
}
